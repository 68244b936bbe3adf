/*
 * Runs a background thread that periodically asks the license whether its key is still connected.
 * When the key is not connected, it shows an error on the JavaFX thread and then quits the
 * application through the main controller. The shared alive flag is guarded by this object's
 * monitor. stop clears the flag and wakes the waiting thread, and it is also registered to run
 * when the application's life ends, so the loop exits without waiting out a full interval.
 */
package jalvazo.app.license.sentinel;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.sentinel.SentinelLicense;
import jalvazo.com.life.Life;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public final class NLFXSentinelLicenseTimer {

    /**
     * The interval is in milliseconds and is read once from the "license_timer" property. The
     * default of 600000 ms is ten minutes.
     */
    private static final long TIME_BETWEEN_CHECKINGS =
            Environments.getProp().getLongProperty("license_timer", 600000L);

    private static final double ALERT_WIDTH = 300.0;

    /**
     * The single instance is created on the first call to getInstance.
     */
    private static NLFXSentinelLicenseTimer instance = null;

    private boolean alive;

    protected static NLFXSentinelLicenseTimer getInstance() {
        if (instance == null) {
            instance = new NLFXSentinelLicenseTimer();
        }

        return instance;
    }

    private NLFXSentinelLicenseTimer() {
        this.alive = false;

        Life.getInstance().addOnDead(() -> {
            this.stop();
        });
    }

    protected synchronized void stop() {
        this.alive = false;

        // notifyAll wakes a thread blocked in wait, so it rechecks alive and exits at once.
        this.notifyAll();
    }

    protected synchronized void start(NLFXMainController mainController) {
        this.alive = true;

        Thread thread = new Thread(() -> {
            this.run(mainController);
        });

        thread.start();
    }

    // Periodically checks the key connection; on loss, informs the user and quits.
    private void run(NLFXMainController mainController) {
        SentinelLicense license = License.getInstance().asSentinel();
        if (license == null) {
            return;
        }

        while (true) {
            // The alive flag is checked before and after waiting because stop may be called while
            // the thread sleeps. The wait releases the monitor so that stop can acquire it.
            synchronized (this) {
                if (!this.alive) {
                    break;
                }

                try {
                    this.wait(TIME_BETWEEN_CHECKINGS);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!this.alive) {
                    break;
                }
            }

            // The key is queried outside the lock, so a slow check does not block stop.
            boolean connected = license.isKeyRunning();
            System.out.println("[License] connection state: " + connected);

            if (connected) {
                continue;
            }

            // Building the dialog and quitting must happen on the JavaFX application thread, so
            // this work is handed over with runLater rather than run on the timer thread.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("License key has been disconnected.");
                alert.setContentText("Advance/NanoLabo will close.");
                alert.getDialogPane().setPrefWidth(ALERT_WIDTH);
                alert.showAndWait();

                if (mainController != null) {
                    mainController.quitSystem();
                }
            });
        }
    }
}
