/*
 * Installs the key-license integration into the UI: a connection timer, a key-chooser dialog, and
 * alerts for expired or over-used features. setupAll does nothing unless the license is key-based.
 * It then registers three independent hooks on the license objects, which fire later when the
 * license reports being licensed, needs a key choice, or detects an expired or excess feature. The
 * alert handlers share one layout: a header message listing each flagged feature, and then either
 * a single Close button or a Yes/No question about opening registration guidance, depending on the
 * checker's status.
 */
package jalvazo.app.license.sentinel;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.license.CheckingLicenseStatus;
import jalvazo.app.license.NLFXLicenseChecker;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.sentinel.SentinelKey;
import jalvazo.com.license.sentinel.SentinelKeyManager;
import jalvazo.com.license.sentinel.SentinelLicense;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public final class NLFXSentinelLicenseSetups {

    /**
     * These are preferred dialog-pane widths in pixels for the two alert kinds.
     */
    private static final int EXPIRED_ALERT_WIDTH = 410;
    private static final int EXCESS_ALERT_WIDTH = 450;

    private NLFXSentinelLicenseSetups() {
    }

    public static void setupAll(NLFXMainController mainController) {
        // Non-key licenses skip all three hooks, so none of the dialogs or the timer is ever
        // created.
        if (!License.getInstance().withSentinel()) {
            return;
        }

        setupTimer(mainController);
        setupKeyChooser();
        setupLicenseErrors(mainController);
    }

    private static void setupTimer(NLFXMainController mainController) {
        // The timer starts only for an accepted license, once per licensed notification that
        // reports acceptance.
        License.getInstance().addOnLicensed((license) -> {
            if (license != null && license.isAccepted()) {
                NLFXSentinelLicenseTimer.getInstance().start(mainController);
            }
        });
    }

    private static void setupKeyChooser() {
        SentinelLicense license = License.getInstance().asSentinel();
        SentinelKeyManager keyManager = license == null ? null : license.getKeyManager();

        if (keyManager == null) {
            return;
        }

        // When the key manager needs a key, the chooser opens the keys dialog on the given list
        // and returns the picked key. It falls back to the running key, and the result can be null
        // if neither exists.
        keyManager.setDefaultKeyChooser((sentinelKeyList) -> {
            NLFXSentinelKeysDialog dialog = new NLFXSentinelKeysDialog(sentinelKeyList);

            // showAndWait blocks until the dialog closes and must be called on the JavaFX
            // application thread.
            Optional<SentinelKey> optSentinelKey = dialog.showAndWait();
            SentinelKey sentinelKey = null;
            if (optSentinelKey != null && optSentinelKey.isPresent()) {
                sentinelKey = optSentinelKey.get();
            }

            if (sentinelKey != null) {
                return sentinelKey;

            } else {
                return license == null ? null : license.getRunningKey();
            }
        });
    }

    private static void setupLicenseErrors(NLFXMainController mainController) {
        SentinelLicense license = License.getInstance().asSentinel();
        if (license == null) {
            return;
        }

        // Each handler receives one flag per feature. An alert is shown only if at least one flag
        // is set.
        license.setOnLicenseExpired((nanolaboExpired, proExpired, jupyterExpired) -> {
            if (nanolaboExpired || proExpired || jupyterExpired) {
                showLicenseExpired(mainController, nanolaboExpired, proExpired, jupyterExpired);
            }
        });

        license.setOnLicenseExcess((nanolaboExcess, proExcess, jupyterExcess) -> {
            if (nanolaboExcess || proExcess || jupyterExcess) {
                showLicenseExcess(mainController, nanolaboExcess, proExcess, jupyterExcess);
            }
        });
    }

    private static void showLicenseExpired(NLFXMainController mainController,
            boolean nanolaboExpired, boolean proExpired, boolean jupyterExpired) {
        // An alert is raised only when the base feature has expired.
        if (!nanolaboExpired) {
            return;
        }

        Alert alert = new Alert(nanolaboExpired ? Alert.AlertType.ERROR : Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.getDialogPane().setPrefWidth(EXPIRED_ALERT_WIDTH);

        // The message is built as a heading, one indented line per flagged feature, a blank line,
        // and then a request sentence carrying the contact mail from the environment settings.
        String message = "The license for the following feature(s) has expired !!";
        if (nanolaboExpired) {
            message += System.lineSeparator() + "    - Advance/NanoLabo Base";
        }

        if (proExpired) {
            message += System.lineSeparator() + "    - Advance/NanoLabo Pro";
        }

        if (jupyterExpired) {
            message += System.lineSeparator() + "    - Jupyter Interface";
        }

        message += System.lineSeparator() + System.lineSeparator();
        message += "Please request an update of your license to " + Environments.getAdvanceSoft().getOfficialMail()
                + " .";

        alert.setHeaderText(message);

        final CheckingLicenseStatus checkingLicenseStatus = NLFXLicenseChecker.getInstance(mainController)
                .statusOnCheckingLicense();
        if (checkingLicenseStatus == null || nanolaboExpired) {
            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(ButtonType.CLOSE);
            alert.showAndWait();
            return;
        }

        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        alert.setContentText("Do you want to open License Registration Guidance ?");

        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType == null || !optButtonType.isPresent()) {
            return;
        }

        if (optButtonType.get() != ButtonType.YES) {
            return;
        }

        checkingLicenseStatus.setShowingGuidance(true);
    }

    private static void showLicenseExcess(NLFXMainController mainController,
            boolean nanolaboExcess, boolean proExcess, boolean jupyterExcess) {
        // Exceeding the base feature's concurrency is an error. When only the other features are
        // over their limit, the alert is a warning.
        Alert alert = new Alert(nanolaboExcess ? Alert.AlertType.ERROR : Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.getDialogPane().setPrefWidth(EXCESS_ALERT_WIDTH);

        String message = "The login count of the following feature(s) has already reached the concurrency !!";
        if (nanolaboExcess) {
            message += System.lineSeparator() + "    - Advance/NanoLabo Base";
        }

        if (proExcess) {
            message += System.lineSeparator() + "    - Advance/NanoLabo Pro";
        }

        if (jupyterExcess) {
            message += System.lineSeparator() + "    - Jupyter Interface";
        }

        message += System.lineSeparator() + System.lineSeparator();
        message += "You can request more concurrency to " + Environments.getAdvanceSoft().getOfficialMail() + " .";

        alert.setHeaderText(message);

        final CheckingLicenseStatus checkingLicenseStatus = NLFXLicenseChecker.getInstance(mainController)
                .statusOnCheckingLicense();
        // A Close-only alert is used when there is no checking status or when the base feature is
        // over its limit. For example, if only the Pro flag is set and a status exists, the alert
        // becomes a warning with Yes/No buttons.
        if (checkingLicenseStatus == null || nanolaboExcess) {
            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(ButtonType.CLOSE);
            alert.showAndWait();
            return;
        }

        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        alert.setContentText("Do you want to open License Registration Guidance ?");

        Optional<ButtonType> optButtonType = alert.showAndWait();
        // Closing the alert without a button, or choosing No, leaves the status untouched.
        if (optButtonType == null || !optButtonType.isPresent()) {
            return;
        }

        if (optButtonType.get() != ButtonType.YES) {
            return;
        }

        // Choosing Yes marks the checking status so that the registration guidance is shown.
        checkingLicenseStatus.setShowingGuidance(true);
    }
}
