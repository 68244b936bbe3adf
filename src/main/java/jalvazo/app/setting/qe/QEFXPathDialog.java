/*
 * Builds the Quantum ESPRESSO settings dialog with one executable entry for pw.x, stored under
 * path_qe_pw.
 */
package jalvazo.app.setting.qe;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.env.Environments;

/**
 * The pw.x of Quantum ESPRESSO. Until one is chosen the bundled executable is shown.
 */
public class QEFXPathDialog extends FXSettingDialog {

    public QEFXPathDialog(NLFXMainController mainController) {
        super(mainController, "Setting of Quantum ESPRESSO", "Set details of Quantum ESPRESSO.");

        // The third argument is the bundled pw.x from getQuantumESPRESSOExecFile, found under the
        // OS-specific exec folder.
        this.addExeButton("pw.x", "path_qe_pw", Environments.getFilePaths().getQuantumESPRESSOExecFile());
    }
}
