/*
 * Launches the JavaFX application and, in start, prepares the platform, builds the main window and
 * then wires up licensing. The order inside start matters: environment and OS checks run first,
 * the window is shown, then proxy, licence setups and the browser's certificate callback are
 * applied, and the licence check comes last. A licence that gets checked out starts a daemon
 * heartbeat thread that runs for as long as Life reports the program alive. The static helpers
 * give every dialog the shared stylesheet and the main window as owner. Those helpers depend on
 * mainStage, which start sets.
 */
package jalvazo.app;

import jalvazo.app.license.NLFXLicenseChecker;
import jalvazo.app.license.sentinel.NLFXSentinelActivatorSetups;
import jalvazo.app.license.sentinel.NLFXSentinelLicenseSetups;
import jalvazo.app.macos.MacOSDequarantiner;
import jalvazo.app.macos.MacOSSentinelChecker;
import jalvazo.app.proxy.NLFXProxyDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.jxbrowser.JxBrowserDriver;
import jalvazo.com.license.License;
import jalvazo.com.life.Life;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

/**
 * The start of the program.
 */
public class NLFXMain extends Application {

    /**
     * The program's stylesheet, for the main window and every dialog.
     */
    static final String STYLE_SHEET = NLFXMain.class.getResource("NLFXMain.css").toExternalForm();

    /**
     * Milliseconds between the heartbeats of a checked-out licence.
     */
    private static final long LICENSE_UPDATE_TIME = 60000L;

    private static List<String> arguments = List.of();

    private static Stage mainStage = null;

    public static void main(String[] args) {
        // Stored before launch, because launch blocks until the application exits and
        // restartSystem needs these arguments to start the same run again.
        arguments = List.of(args);
        launch(args);
    }

    /**
     * The arguments of this run, which restartSystem hands on.
     */
    static List<String> getArguments() {
        return arguments;
    }

    public static void initializeStyleSheets(Dialog<?> dialog) {
        if (dialog != null) {
            initializeStyleSheets(dialog.getDialogPane());
        }
    }

    public static void initializeStyleSheets(DialogPane dialogPane) {
        // The contains check lets the helper be called more than once on the same pane without
        // stacking duplicate stylesheet entries.
        if (dialogPane != null && !dialogPane.getStylesheets().contains(STYLE_SHEET)) {
            dialogPane.getStylesheets().add(STYLE_SHEET);
        }
    }

    /**
     * The main window becomes the owner of the dialog; without a main window nothing changes.
     */
    public static void initializeDialogOwner(Dialog<?> dialog) {
        if (dialog != null && mainStage != null && dialog.getOwner() == null) {
            dialog.initOwner(mainStage);
        }
    }

    @Override
    public void start(Stage stage) {
        // The locale is switched first so that every text and number format produced afterwards
        // uses English.
        Environments.toEnglishLocale();

        if (Environments.isMac()) {
            MacOSDequarantiner dequarantiner = MacOSDequarantiner.getInstance();
            if (dequarantiner.isQuarantined()) {
                dequarantiner.dequarantine();
            }
            MacOSSentinelChecker.getInstance().checkSentinelInstalled();
        }

        InitUtilNanoLaboTool.checkVersionOfNanoLaboTool();
        InitUtilLinuxBinaries.prepareLinuxBinaries();

        NLFXMainController mainController = new NLFXMainController(stage);
        // Set before the proxy and licence setups so that their dialogs get the main window as
        // owner. Dialogs made while NLFXMainController is being built see null here and get no
        // owner.
        mainStage = stage;
        stage.show();

        NLFXProxyDialog.applyProxy();

        NLFXSentinelActivatorSetups.setupAll(mainController);
        NLFXSentinelLicenseSetups.setupAll(mainController);

        // The browser driver calls this when a page's certificate has errors; its boolean answer
        // decides whether the page opens.
        JxBrowserDriver.setCertificateErrored(() -> askToOpenPage());

        // The heartbeat of the checked-out licence, while the program lives.
        License.getInstance().addOnLicensed(license -> {
            // One heartbeat thread is started for each licence passed to the licensed callback. It
            // waits a full LICENSE_UPDATE_TIME (60 s) before the first update.
            Thread thread = new Thread(() -> {
                while (Life.getInstance().isAlive()) {
                    try {
                        Thread.sleep(LICENSE_UPDATE_TIME);
                    } catch (InterruptedException e) {
                        // An interrupt ends the heartbeat for good instead of retrying.
                        return;
                    }
                    // Checked again after the sleep, because the program may have died during that
                    // minute; no update is sent after death.
                    if (Life.getInstance().isAlive()) {
                        license.update();
                    }
                }
            });
            // A daemon thread, so it never keeps the Java VM running after the JavaFX application
            // exits.
            thread.setDaemon(true);
            thread.start();
        });

        NLFXLicenseChecker.getInstance(mainController).checkLicenseLazily();
    }

    /**
     * Asks on the JavaFX application thread, waiting for the answer when called on another one.
     */
    private static boolean askToOpenPage() {
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            initializeStyleSheets(alert);
            initializeDialogOwner(alert);
            alert.setHeaderText("The certificate of this web page has errors.");
            alert.setContentText("Do you want to open the page anyway ?");
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
            Optional<ButtonType> optButtonType = alert.showAndWait();
            return optButtonType.isPresent() && optButtonType.get() == ButtonType.YES;
        });

        // On the FX thread the task runs in place, since showAndWait can nest its own event loop.
        // Handing it to runLater and then blocking in get on that same thread would deadlock.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }

        try {
            // Blocks a caller on another thread until the user answers. Any failure, including
            // interruption, counts as "no", so the page is not opened.
            return task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
