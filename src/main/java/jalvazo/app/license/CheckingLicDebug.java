/*
 * Runs only when Environments.isDebug() holds and always returns SUCCEEDED, first showing the
 * success dialog if the status asks for it.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;

public final class CheckingLicDebug extends CheckingLicense {

	protected CheckingLicDebug(NLFXMainController mainController) {
		super(mainController);
	}

	@Override
	protected boolean toCheckLicense() {
		return Environments.isDebug();
	}

	@Override
	protected CheckingLicenseResult checkLicense(CheckingLicenseStatus status) {
		// A null status skips the dialog; the flag passed follows onExabytePlatform().
		if (status != null && status.isShowingSuccess()) {
			this.mainController.setMinimized(false);

			if (License.getInstance().onExabytePlatform()) {
				this.showLicenseSuccess(true);
			} else {
				this.showLicenseSuccess(false);
			}
		}

		return CheckingLicenseResult.SUCCEEDED;
	}
}
