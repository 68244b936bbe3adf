/*
 * Opens license guidance when the status has showingGuidance set and onExabytePlatform() is false,
 * and otherwise shows the success dialog when showingSuccess or resolvedError is set; it always
 * returns SUCCEEDED.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMainController;
import jalvazo.com.license.License;

public final class CheckingLicSucceeded extends CheckingLicense {

	protected CheckingLicSucceeded(NLFXMainController mainController) {
		super(mainController);
	}

	@Override
	protected boolean toCheckLicense() {
		return true;
	}

	@Override
	protected CheckingLicenseResult checkLicense(CheckingLicenseStatus status) {
		boolean willRestart = false;

		if (status != null && status.isShowingGuidance() && !License.getInstance().onExabytePlatform()) {
			NLFXLicenseGuidance guidance = new NLFXLicenseGuidance(this.mainController);
			willRestart = guidance.showGuidanceAndRestartSystem();
		}

		// A restart from guidance skips the success dialog.
		if (willRestart) {
			return CheckingLicenseResult.SUCCEEDED;
		}

		if (status != null && (status.isShowingSuccess() || status.isResolvedError())) {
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
