/*
 * Singleton bound to one main controller that runs the license checker chain on the JavaFX
 * application thread, either on demand, when success is shown, or once after a delay from a
 * background thread. Each run builds a checker list, gives it a fresh shared status, and stops at
 * the first SUCCEEDED or TO_EXIT. Four of the checkers are used only on the first run. TO_EXIT or
 * any throwable quits the controller and then calls System.exit(1) after a short wait. A checking
 * flag drops overlapping runs, and the stored delay shrinks each time a delayed run ends in exit.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.life.Life;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public final class NLFXLicenseChecker {

    /**
     * Property key that keeps the delay, in milliseconds, across application runs.
     */
    private static final String PROP_LAZY_TIME = "license_lazy_time";

    /**
     * Delays are kept within 2000 to 30000 ms.
     */
    private static final int LAZY_TIME_MAX = 30000;

    private static final int LAZY_TIME_MIN = 2000;

    /**
     * Factor of about two thirds, applied to the stored delay whenever a delayed run exits.
     */
    private static final double LAZY_TIME_DAMP = 1.0 / 1.5;

    /**
     * Milliseconds between quitSystem and System.exit.
     */
    private static final long EXIT_TIME = 1000;

    private static NLFXLicenseChecker instance = null;

    /**
     * The first call creates the instance; later calls must pass the very same controller object,
     * or a RuntimeException is thrown.
     */
    public static NLFXLicenseChecker getInstance(NLFXMainController mainController) {
        if (instance == null) {
            instance = new NLFXLicenseChecker(mainController);
        } else if (mainController != instance.mainController) {
            throw new RuntimeException("mainController is not consistent.");
        }

        return instance;
    }

    private boolean checking;

    private boolean checkedOnce;

    private CheckingLicenseStatus checkingLicenseStatus;

    private NLFXMainController mainController;

    private NLFXLicenseChecker(NLFXMainController mainController) {
        super();

        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.checking = false;
        this.checkedOnce = false;
        this.checkingLicenseStatus = null;
        this.mainController = mainController;
    }

    /**
     * Non-null only while a run is executing on the FX thread, because the finally block clears
     * it.
     */
    public CheckingLicenseStatus statusOnCheckingLicense() {
        return this.checkingLicenseStatus;
    }

    public void checkLicenseLazily() {
        Thread thread = new Thread(() -> {
            // The delay is clamped and saved back: 0 or a missing value becomes 2000, 9000 stays
            // 9000, and anything above 30000 resets to 2000 rather than 30000.
            int lazyTime = Environments.getProp().getIntProperty(PROP_LAZY_TIME, 0);
            if (lazyTime > LAZY_TIME_MAX) {
                lazyTime = LAZY_TIME_MIN;
            }
            lazyTime = Math.min(lazyTime, LAZY_TIME_MAX);
            lazyTime = Math.max(lazyTime, LAZY_TIME_MIN);
            Environments.getProp().setProperty(PROP_LAZY_TIME, lazyTime);

            synchronized (this) {
                try {
                    // Ends early when the on-dead hook calls notifyAll; the isAlive check below
                    // then skips the check.
                    this.wait(lazyTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (Life.getInstance().isAlive()) {
                System.out.println("[License] Lazy time passed.");
                this.checkLicenseKernel(false, true);
            }
        });

        // The hook is registered before the thread starts, so a shutdown during the wait wakes it.
        Life.getInstance().addOnDead(() -> {
            synchronized (this) {
                this.notifyAll();
            }
        });

        thread.start();
    }

    public void checkLicense() {
        this.checkLicenseKernel(true, false);
    }

    private void checkLicenseKernel(boolean showingSuccess, boolean editingLazyTime) {
        synchronized (this) {
            // Test and set happen under the lock, so only one run can be pending or active; later
            // calls return at once until the finally block clears the flag.
            if (this.checking) {
                return;
            }

            this.checking = true;
        }

        Platform.runLater(() -> {
            try {
                List<CheckingLicense> checkingLicenses = new ArrayList<>();

                CheckingLicense checkingLicDebug = new CheckingLicDebug(this.mainController);
                if (checkingLicDebug.toCheckLicense()) {
                    checkingLicenses.add(checkingLicDebug);
                }

                // checkedOnce becomes true after the first run whatever its outcome, so later runs
                // consider only the debug and succeeded checkers.
                if (!this.checkedOnce) {
                    CheckingLicense checkingLicSentinelOff = new CheckingLicSentinelOff(this.mainController);
                    if (checkingLicSentinelOff.toCheckLicense()) {
                        checkingLicenses.add(checkingLicSentinelOff);
                    }

                    CheckingLicense checkingLicFlexGlibc = new CheckingLicFlexGlibc(this.mainController);
                    if (checkingLicFlexGlibc.toCheckLicense()) {
                        checkingLicenses.add(checkingLicFlexGlibc);
                    }

                    CheckingLicense checkingLicAvailable = new CheckingLicAvailable(this.mainController);
                    if (checkingLicAvailable.toCheckLicense()) {
                        checkingLicenses.add(checkingLicAvailable);
                    }

                    CheckingLicense checkingLicAccepted = new CheckingLicAccepted(this.mainController);
                    if (checkingLicAccepted.toCheckLicense()) {
                        checkingLicenses.add(checkingLicAccepted);
                    }
                }

                CheckingLicense checkingLicSucceeded = new CheckingLicSucceeded(this.mainController);
                if (checkingLicSucceeded.toCheckLicense()) {
                    checkingLicenses.add(checkingLicSucceeded);
                }

                // A fresh status per run carries this run's showingSuccess flag to every checker.
                this.checkingLicenseStatus = new CheckingLicenseStatus(showingSuccess);

                if (!checkingLicenses.isEmpty()) {
                    for (CheckingLicense checkingLicense : checkingLicenses) {
                        // A null result counts like TO_CONTINUE; if no checker returns SUCCEEDED
                        // or TO_EXIT, the run simply ends.
                        CheckingLicenseResult result = null;
                        if (checkingLicense != null) {
                            result = checkingLicense.checkLicense(this.checkingLicenseStatus);
                        }

                        if (result == CheckingLicenseResult.SUCCEEDED) {
                            break;
                        } else if (result == CheckingLicenseResult.TO_EXIT) {
                            this.exitSystem(editingLazyTime);
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                // Any throwable from building or running a checker, including errors, ends the
                // application the same way as TO_EXIT.
                e.printStackTrace();
                this.exitSystem(editingLazyTime);
            } finally {
                synchronized (this) {
                    this.checking = false;
                }

                // Read and written only inside the runLater task, so it stays on the FX thread and
                // needs no lock.
                this.checkedOnce = true;

                if (this.checkingLicenseStatus != null) {
                    this.checkingLicenseStatus = null;
                }
            }
        });
    }

    private void exitSystem(boolean editingLazyTime) {
        System.out.println();
        System.out.println("Please buy license of Advance/NanoLabo ;-)");
        System.out.println("-> " + Environments.getAdvanceSoft().getOfficialMail());

        // Only delayed runs shrink the stored delay, for example 9000 to about 6000; the next
        // delayed start clamps it back to at least 2000.
        if (editingLazyTime) {
            int lazyTime = Environments.getProp().getIntProperty(PROP_LAZY_TIME, 0);
            Environments.getProp().setProperty(PROP_LAZY_TIME, (int) (LAZY_TIME_DAMP * lazyTime));
        }

        // The controller quits first; the hard exit runs on a separate thread after EXIT_TIME, so
        // the FX thread is not blocked while it waits.
        this.mainController.quitSystem();

        Thread thread = new Thread(() -> {
            synchronized (this) {
                try {
                    this.wait(EXIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            System.exit(1);
        });
        thread.start();
    }
}
