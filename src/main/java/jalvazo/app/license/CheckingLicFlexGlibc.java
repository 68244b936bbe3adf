/*
 * Runs on Linux when withFlexNet() holds and FlexNetLinux reports that an alternative C library is
 * needed. It restores the window and shows a monospace dialog with an ln -s command that links the
 * alternative library under the expected name; pressing Execute hands the command to
 * NLFXSudoDialog. The result is stored as resolvedError in the status, and startup exits unless it
 * is true.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.sudo.NLFXSudoDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.flexnet.FlexNetLinux;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

public final class CheckingLicFlexGlibc extends CheckingLicense {

	/**
	 * Preferred size of the read-only text area, which does not wrap, so the command stays on one
	 * line.
	 */
	private static final double TEXTAREA_WIDTH_GLIBC = 545.0d;
	private static final double TEXTAREA_HEIGHT_GLIBC = 110.0d;

	private static final ButtonType BUTTON_TYPE_EXE = new ButtonType("Execute", ButtonData.YES);

	protected CheckingLicFlexGlibc(NLFXMainController mainController) {
		super(mainController);
	}

	@Override
	protected boolean toCheckLicense() {
		if (Environments.isLinux() && License.getInstance().withFlexNet()) {
			return true;
		}

		return false;
	}

	@Override
	protected CheckingLicenseResult checkLicense(CheckingLicenseStatus status) {
		if (FlexNetLinux.getInstance().needAlternativeGlibc()) {
			this.mainController.setMinimized(false);

			boolean resolvedError = this.showLicenseIncorrectGlibc();
			if (status != null) {
				status.setResolvedError(resolvedError);
			}

			// Cancel, closing the dialog or a false result from showAndSudo all end startup here.
			if (!resolvedError) {
				return CheckingLicenseResult.TO_EXIT;
			}
		}

		return CheckingLicenseResult.TO_CONTINUE;
	}

	private boolean showLicenseIncorrectGlibc() {
		// Non-Linux hosts get false with no dialog, so checkLicense exits.
		if (!Environments.isLinux()) {
			return false;
		}

		String glibc = FlexNetLinux.getInstance().getGlibc();
		// Missing names become a placeholder so the command is always built; ln -s takes the
		// alternative library as target and the expected name as the link.
		glibc = glibc == null || glibc.isEmpty() ? "????" : glibc;

		String altGlibc = FlexNetLinux.getInstance().getAlternativeGlibc();
		altGlibc = altGlibc == null || altGlibc.isEmpty() ? "????" : altGlibc;

		String command = new StringBuilder()
				.append("ln -s ")
				.append(altGlibc)
				.append(" ")
				.append(glibc)
				.toString();

		String message = System.lineSeparator();
		message += " This machine do not have GNU C Library for licensing.";
		message += System.lineSeparator();
		message += " Please execute the following command as `root' :";
		message += System.lineSeparator();

		message += System.lineSeparator();
		message += " > sudo " + command;

		Alert alert = new Alert(AlertType.ERROR);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);

		alert.setHeaderText("ERROR IN LICENSING.");

		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(BUTTON_TYPE_EXE, ButtonType.CANCEL);

		DialogPane dialogPane = alert.getDialogPane();
		// The text area lets the user select and copy the command; plain content text is the
		// fallback when no pane exists.
		if (dialogPane != null) {
			TextArea textArea = new TextArea(message);
			textArea.setEditable(false);
			textArea.setWrapText(false);

			textArea.setPrefWidth(TEXTAREA_WIDTH_GLIBC);
			textArea.setPrefHeight(TEXTAREA_HEIGHT_GLIBC);

			textArea.setStyle("-fx-font-family: monospace");

			dialogPane.setContent(new BorderPane(textArea));

		} else {
			alert.setContentText(message);
		}

		Optional<ButtonType> optButtonType = alert.showAndWait();
		if (optButtonType == null || !optButtonType.isPresent()) {
			return false;
		}
		if (optButtonType.get() != BUTTON_TYPE_EXE) {
			return false;
		}

		NLFXSudoDialog sudoDialog = new NLFXSudoDialog(command);
		return sudoDialog.showAndSudo();
	}
}
