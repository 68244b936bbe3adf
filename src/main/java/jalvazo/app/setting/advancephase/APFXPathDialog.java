/*
 * Builds the PHASE settings dialog with two executable entries, phase and ekcal, stored under
 * path_phase and path_ekcal, each with null as its third argument.
 */
package jalvazo.app.setting.advancephase;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;

/**
 * The executables of PHASE: the SCF program and the band program.
 */
public class APFXPathDialog extends FXSettingDialog {

    public APFXPathDialog(NLFXMainController mainController) {
        super(mainController, "Setting of PHASE", "Set details of PHASE.");

        this.addExeButton("phase", "path_phase", null);
        this.addExeButton("ekcal", "path_ekcal", null);
    }
}
