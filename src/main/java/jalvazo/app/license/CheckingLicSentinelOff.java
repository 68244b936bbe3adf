/*
 * Runs only when withSentinel() holds, and asks once, while License.getSentinelMode() is
 * NOT_DEFINED, whether to switch temporarily to the older licensing mode. The answer is stored
 * through License.setSentinelMode as OFF for Yes and ON for anything else, after which the
 * NOT_DEFINED test no longer matches. Choosing OFF restarts the system and ends this startup with
 * TO_EXIT; choosing ON continues with TO_CONTINUE.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.sentinel.SentinelMode;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

public final class CheckingLicSentinelOff extends CheckingLicense {

	private static final double ALERT_WIDTH = 540.0d;

	protected CheckingLicSentinelOff(NLFXMainController mainController) {
		super(mainController);
	}

	@Override
	protected boolean toCheckLicense() {
		return License.getInstance().withSentinel();
	}

	@Override
	protected CheckingLicenseResult checkLicense(CheckingLicenseStatus status) {
		if (License.getSentinelMode() == SentinelMode.NOT_DEFINED) {
			this.mainController.setMinimized(false);

			boolean sentinelOff = this.showAndAskToSentinelOff();
			// The mode is set before restartSystem() is called, so it is already recorded when the
			// restart begins.
			if (sentinelOff) {
				License.setSentinelMode(SentinelMode.OFF);
			} else {
				License.setSentinelMode(SentinelMode.ON);
			}

			if (sentinelOff) {
				this.mainController.restartSystem();
				return CheckingLicenseResult.TO_EXIT;
			}
		}

		return CheckingLicenseResult.TO_CONTINUE;
	}

	/**
	 * Returns true only for Yes; No or closing the dialog leads to ON.
	 */
	private boolean showAndAskToSentinelOff() {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);

		// Preferred width of the dialog pane, whose header is one long question.
		alert.getDialogPane().setPrefWidth(ALERT_WIDTH);

		alert.getDialogPane().getButtonTypes().clear();
		alert.getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

		String header = null;
		// Mac hosts get wording in both header and message that leaves out the older system's name
		// used on other hosts.
		if (!Environments.isMac()) {
			header = "Do you want to use the conventional FlexNet licensing mode temporarily instead of the new Sentinel licensing mode ?";
		} else {
			header = "Do you want to use the conventional licensing mode temporarily instead of the new Sentinel licensing mode ?";
		}
		alert.setHeaderText(header);

		String message = null;
		if (!Environments.isMac()) {
			message = new StringBuilder()
					.append("Advance/NanoLabo's license format is migrating from FlexNet to Sentinel.")
					.append(System.lineSeparator())
					.append("FlexNet license will be unavailable after the next update.")
					.append(System.lineSeparator())
					.append("So, you need to obtain a new license, but you can temporarily use FlexNet licensing mode only in the current version.")
					.toString();
		} else {
			message = new StringBuilder()
					.append("Advance/NanoLabo's license format is migrating to Sentinel.")
					.append(System.lineSeparator())
					.append("The conventional license will be unavailable after the next update.")
					.append(System.lineSeparator())
					.append("So, you need to obtain a new license, but you can temporarily use the conventional licensing mode only in the current version.")
					.toString();
		}
		alert.setContentText(message);

		Optional<ButtonType> optButtonType = alert.showAndWait();
		if (optButtonType == null || !optButtonType.isPresent()) {
			return false;
		}
		if (optButtonType.get() != ButtonType.YES) {
			return false;
		}

		return true;
	}
}
