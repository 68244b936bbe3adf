/*
 * Decides from License's acceptance state whether startup may continue, returning TO_CONTINUE or
 * TO_EXIT. When withSentinel() holds, full acceptance clears the stored grace end date, and
 * acceptance with an illegal version starts or checks a grace window stored through
 * SentinelLocalDate. Without it, an old-type acceptance only shows a migration warning. Both
 * warning paths record in the shared CheckingLicenseStatus whether guidance was requested and that
 * an error was resolved, for later checks to read. A null or rejected acceptance shows an error
 * dialog that may offer a key switch, and otherwise opens license guidance before exiting.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.license.sentinel.NLFXSentinelKeyChanger;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;
import jalvazo.com.license.sentinel.SentinelKey;
import jalvazo.com.license.sentinel.SentinelKeyManager;
import jalvazo.com.license.sentinel.SentinelLicense;
import jalvazo.com.license.sentinel.SentinelLocalDate;

import java.time.LocalDate;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;

public final class CheckingLicAccepted extends CheckingLicense {

	// grace period in months for a license of an older version
	private static final int ILLEGAL_VERSION_GRACE = 1;

	/**
	 * Codes passed to showLicenseWarning to pick the header text; only WARNING_IVER_OUT_GRACE also
	 * switches to an error alert with a single Close button.
	 */
	private static final int WARNING_OLD_TYPE_LIC = 0;
	private static final int WARNING_IVER_IN_GRACE = 1;
	private static final int WARNING_IVER_OUT_GRACE = 2;

	private static final double ALERT_WIDTH = 440.0d;

	/**
	 * Added to the error dialog only when two or more keys exist; pressing it opens the key
	 * changer.
	 */
	private static final ButtonType BUTTON_TYPE_SELECT_KEY = new ButtonType("Select Key", ButtonData.YES);

	protected CheckingLicAccepted(NLFXMainController mainController) {
		super(mainController);
	}

	@Override
	protected boolean toCheckLicense() {
		return true;
	}

	/**
	 * resolveIllegalVersionGrace may replace the acceptance value, so an expired grace period
	 * falls into the same error path as NOT_ACCEPTED, while ACCEPTED_BUT_OLD_TYPE warns and still
	 * continues.
	 */
	@Override
	protected CheckingLicenseResult checkLicense(CheckingLicenseStatus status) {
		LicenseAccepted accepted = License.getInstance().getAccepted();

		if (License.getInstance().withSentinel()) {
			if (accepted == LicenseAccepted.ACCEPTED) {
				// Full acceptance drops any stored end date, so a later illegal-version state
				// starts a fresh grace period.
				SentinelLocalDate sentinelLocalDate = new SentinelLocalDate();
				sentinelLocalDate.removeLocalDate();

			} else if (accepted == LicenseAccepted.ACCEPTED_BUT_ILLEGAL_VERSION) {
				accepted = this.resolveIllegalVersionGrace(status);
			}

		} else {
			if (accepted == LicenseAccepted.ACCEPTED_BUT_OLD_TYPE) {
				this.resolveOldTypeLicensing(status);
			}
		}

		// Null counts as rejection; every other value, including both partial acceptances,
		// continues.
		if (accepted != null && accepted != LicenseAccepted.NOT_ACCEPTED) {
			return CheckingLicenseResult.TO_CONTINUE;
		}

		this.mainController.setMinimized(false);

		// Guidance, which restarts the system, is skipped if the user switched keys or
		// onExabytePlatform() holds; either way this check ends with TO_EXIT.
		boolean sentinelKeyChanged = this.showLicenseError();
		if (!sentinelKeyChanged && !License.getInstance().onExabytePlatform()) {
			NLFXLicenseGuidance guidance = new NLFXLicenseGuidance(this.mainController);
			guidance.showGuidanceAndRestartSystem();
		}

		return CheckingLicenseResult.TO_EXIT;
	}

	/**
	 * The license stays usable; the status records whether the user chose guidance.
	 */
	private void resolveOldTypeLicensing(CheckingLicenseStatus status) {
		this.mainController.setMinimized(false);

		boolean showingGuidance = this.showLicenseWarning(null, WARNING_OLD_TYPE_LIC);
		if (status != null) {
			status.setShowingGuidance(showingGuidance);
			status.setResolvedError(true);
		}
	}

	/**
	 * On the first visit the end date is today plus ILLEGAL_VERSION_GRACE months and is written
	 * back, so later runs reuse it and restarting never extends the window. With a value of 1, a
	 * first visit on the 31st before a 30-day month stores the 30th, as plusMonths clamps to the
	 * last valid day.
	 */
	private LicenseAccepted resolveIllegalVersionGrace(CheckingLicenseStatus status) {
		LocalDate today = LocalDate.now();
		if (today == null) {
			return LicenseAccepted.NOT_ACCEPTED;
		}

		SentinelLocalDate sentinelLocalDate = new SentinelLocalDate();
		LocalDate endDay = sentinelLocalDate.readLocalDate();

		if (endDay == null) {
			endDay = today.plusMonths(ILLEGAL_VERSION_GRACE);
			sentinelLocalDate.writeLocalDate(endDay);
		}

		this.mainController.setMinimized(false);

		// isAfter is strict, so the end day itself still counts as inside the grace period.
		if (endDay != null && today.isAfter(endDay)) {
			this.showLicenseWarning(endDay, WARNING_IVER_OUT_GRACE);
			return LicenseAccepted.NOT_ACCEPTED;
		}

		boolean showingGuidance = this.showLicenseWarning(endDay, WARNING_IVER_IN_GRACE);
		if (status != null) {
			status.setShowingGuidance(showingGuidance);
			status.setResolvedError(true);
		}

		return LicenseAccepted.ACCEPTED_BUT_ILLEGAL_VERSION;
	}

	/**
	 * Returns true only when the user pressed Yes; closing the dialog, No, or the Close-only
	 * out-of-grace alert all give false.
	 */
	private boolean showLicenseWarning(LocalDate endDay, int warningType) {
		String strEndDay = endDay == null ? null : endDay.toString();

		Alert alert = new Alert(warningType == WARNING_IVER_OUT_GRACE ? AlertType.ERROR : AlertType.WARNING);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);

		String header = "";
		if (warningType == WARNING_OLD_TYPE_LIC) {
			if (License.getInstance().withFlexNet()) {
				header += "Advance/NanoLabo's license format is migrating from FlexNet to Sentinel.";
				header += System.lineSeparator();
				header += "FlexNet license will be unavailable after next update.";
				header += System.lineSeparator();
				header += "So, you need to obtain a new license";
			} else {
				header += "Advance/NanoLabo's license format is migrating to Sentinel.";
				header += System.lineSeparator();
				header += "The conventional license will be unavailable after next update.";
				header += System.lineSeparator();
				header += "So, you need to obtain a new license";
			}
		} else {
			header += "The version of your license file is older than the version of Advance/NanoLabo";
			// The expiry line appears only when a date was passed; the old-type case passes null.
			if (strEndDay != null && !strEndDay.isBlank()) {
				header += "," + System.lineSeparator();
				header += "to expire at " + strEndDay;
			}
		}
		header += " !!" + System.lineSeparator();

		header += System.lineSeparator();
		header += "Please request an update of your license to " + Environments.getAdvanceSoft().getOfficialMail() + " .";
		alert.setHeaderText(header);

		// Only warnings that still let startup continue ask about guidance.
		if (warningType != WARNING_IVER_OUT_GRACE) {
			alert.setContentText("Do you want to open License Registration Guidance ?");

			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

		} else {
			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.CLOSE);
		}

		Optional<ButtonType> optButtonType = alert.showAndWait();
		if (optButtonType == null || !optButtonType.isPresent()) {
			return false;
		}
		if (optButtonType.get() != ButtonType.YES) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when withSentinel() holds, the user pressed Select Key and the key changer
	 * reports success; checkLicense then skips guidance.
	 */
	private boolean showLicenseError() {
		String message = "License is not authorized for one of the following reasons.";
		message += System.lineSeparator();
		message += "- You have no license.";

		if (Environments.isLinux() && License.getInstance().withFlexNet()) {
			message += System.lineSeparator();
			message += "- The license server has not started.";
		}

		message += System.lineSeparator();
		message += "- You have not applied or selected license.";

		message += System.lineSeparator();
		message += "- The license does not allow connections from a network or remote desktop.";

		message += System.lineSeparator();
		message += "- The license is invalid (expired, login count reaches concurrency, etc.).";

		Alert alert = new Alert(AlertType.ERROR);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);

		alert.setHeaderText("ERROR IN LICENSING.");
		alert.getDialogPane().setPrefWidth(ALERT_WIDTH);

		alert.getDialogPane().getButtonTypes().clear();
		alert.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

		if (License.getInstance().withSentinel()) {
			SentinelLicense sentinelLicense = License.getInstance().asSentinel();
			if (sentinelLicense != null) {
				message += System.lineSeparator();
				SentinelKeyManager sentinelKeyManager = sentinelLicense.getKeyManager();
				// A missing key manager counts as zero keys, so Select Key is not offered.
				int numSentinelKeys = sentinelKeyManager == null ? 0 : sentinelKeyManager.numSentinelKeys();

				if (numSentinelKeys > 1) {
					message += System.lineSeparator();
					message += "If you want to change Sentinel License Key, click \"Select Key\" button.";

					alert.getDialogPane().getButtonTypes().addAll(BUTTON_TYPE_SELECT_KEY);
				}

				SentinelKey sentinelKey = sentinelLicense.getRunningKey();
				if (sentinelKey != null) {
					message += System.lineSeparator();
					message += "The currently selected key is " + sentinelKey + ".";
				}
			}
		}

		alert.setContentText(message);

		Optional<ButtonType> optButtonType = alert.showAndWait();
		// Without withSentinel() the dialog's answer is ignored and false is returned.
		if (License.getInstance().withSentinel()) {
			if (optButtonType == null || !optButtonType.isPresent()) {
				return false;
			}
			if (optButtonType.get() != BUTTON_TYPE_SELECT_KEY) {
				return false;
			}

			NLFXSentinelKeyChanger sentinelKeyChanger = new NLFXSentinelKeyChanger(this.mainController);
			return sentinelKeyChanger.changeSentinelKey();
		}

		return false;
	}
}
