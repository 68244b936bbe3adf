package jalvazo.app.setting.advancephase;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;

/**
 * The executables of Advance/PHASE: the SCF program and the band program.
 */
public class APFXPathDialog extends FXSettingDialog {

    public APFXPathDialog(NLFXMainController mainController) {
        super(mainController, "Setting of Advance/PHASE", "Set details of Advance/PHASE.");

        this.addExeButton("phase", "path_phase", null);
        this.addExeButton("ekcal", "path_ekcal", null);
    }
}
