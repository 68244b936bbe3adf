/*
 * Stops startup when License reports itself unavailable: it restores the window, shows a blocking
 * error alert and returns TO_EXIT; otherwise it returns TO_CONTINUE with no dialog.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.license.License;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public final class CheckingLicAvailable extends CheckingLicense {

	protected CheckingLicAvailable(NLFXMainController mainController) {
		super(mainController);
	}

	@Override
	protected boolean toCheckLicense() {
		return true;
	}

	@Override
	protected CheckingLicenseResult checkLicense(CheckingLicenseStatus status) {
		if (!License.getInstance().isAvailable()) {
			this.mainController.setMinimized(false);
			this.showLicenseNotSupported();

			return CheckingLicenseResult.TO_EXIT;
		}

		return CheckingLicenseResult.TO_CONTINUE;
	}

	/**
	 * showAndWait blocks, so checkLicense returns only after the user dismisses the alert.
	 */
	private void showLicenseNotSupported() {
		Alert alert = new Alert(AlertType.ERROR);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);

		alert.setHeaderText("ERROR IN LICENSING.");
		alert.setContentText("This Platform or OS is not supported.");

		alert.showAndWait();
	}
}
