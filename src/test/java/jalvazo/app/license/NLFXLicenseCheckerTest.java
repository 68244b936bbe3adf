/*
 * Drives the licence check along the path of a user who has no licence and checks that it ends in
 * System.exit(1). A security manager records the exit status and throws instead of exiting, and a
 * subclass of the main window records quitSystem instead of quitting, so the test JVM and the
 * JavaFX toolkit survive. A daemon thread answers every dialog with No, Close or Cancel on the
 * JavaFX thread until the exit is trapped, recording each dialog's header.
 */
package jalvazo.app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.FX;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.license.sentinel.SentinelMode;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(90)
class NLFXLicenseCheckerTest {

    /**
     * The main window, with the quit only recorded, so the JavaFX toolkit stays for other tests.
     */
    private static final class MainWindow extends NLFXMainController {

        /**
         * Volatile because the test thread reads it after the checker has set it from its own
         * thread.
         */
        private volatile boolean quitted = false;

        MainWindow() {
            super(new Stage());
        }

        @Override
        public void quitSystem() {
            this.quitted = true;
        }
    }

    /**
     * Keeps the status of System.exit and stops it (a security manager still may in Java 17).
     */
    private static final class ExitTrap extends SecurityManager {

        private final CompletableFuture<Integer> status = new CompletableFuture<>();

        /**
         * Granting every other permission keeps the rest of the JVM working, including setting the
         * manager back to null.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The future both lets the test thread wait for the status and tells the answering
            // thread to stop.
            this.status.complete(status);
            // Throwing makes System.exit end abruptly in its caller instead of ending the JVM.
            throw new SecurityException("exit trapped");
        }
    }

    @Test
    void refusedLicenseEndsInExit() throws Exception {
        // With no stored lazy time the checker starts from its default, so the shortened value
        // asserted below is derived from it.
        Environments.getProp().removeProperty("license_lazy_time");
        // as on a first start, which asks whether to use the conventional mode
        SentinelMode.set(null);

        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        List<String> headers = new CopyOnWriteArrayList<>();
        Thread answering = new Thread(() -> {
            try {
                // Polls every 200 ms until an exit is trapped; an exception from FX.run, such as a
                // timeout, ends the thread.
                while (!trap.status.isDone()) {
                    Thread.sleep(200);
                    FX.run(() -> answerDialog(headers));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so a stuck answering thread cannot keep the test JVM alive.
        answering.setDaemon(true);
        answering.start();

        try {
            MainWindow mainWindow = FX.call(MainWindow::new);
            NLFXLicenseChecker.getInstance(mainWindow).checkLicenseLazily();

            // Waits up to 60 seconds for the trapped status and fails with a timeout if none
            // comes.
            assertEquals(1, trap.status.get(60, TimeUnit.SECONDS));
            assertTrue(mainWindow.quitted);
            assertTrue(headers.contains("ERROR IN LICENSING."), headers.toString());
            assertTrue(headers.contains("License Registration Guidance"), headers.toString());
            // the lazy time of 2000 ms is shortened for the next start
            assertEquals(1333, Environments.getProp().getIntProperty("license_lazy_time", 0));
        } finally {
            // Restored even on failure; setting null is allowed because checkPermission grants
            // everything.
            System.setSecurityManager(null);
        }
    }

    /**
     * Answers the showing dialog as a user who has no licence: No, Close or Cancel.
     */
    private static void answerDialog(List<String> headers) {
        // Copied, because firing a button may close a window and change the live window list.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                DialogPane dialogPane = (DialogPane) window.getScene().getRoot();
                // Each dialog is answered with only the first of these buttons it has, checked in
                // this order.
                for (ButtonType buttonType : List.of(ButtonType.NO, ButtonType.CLOSE, ButtonType.CANCEL)) {
                    Node button = dialogPane.lookupButton(buttonType);
                    if (button != null) {
                        // The header is read before firing, while the dialog is still the one
                        // showing.
                        headers.add(dialogPane.getHeaderText());
                        ((Button) button).fire();
                        // One dialog per call; any dialog that follows is answered in the thread's
                        // next round.
                        return;
                    }
                }
            }
        }
    }
}
