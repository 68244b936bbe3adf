/*
 * Builds the Julia settings dialog with one executable entry, julia, stored under path_julia with
 * null as its third argument.
 */
package jalvazo.app.setting.julia;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;

/**
 * The Julia executable.
 */
public class JLFXPathDialog extends FXSettingDialog {

    public JLFXPathDialog(NLFXMainController mainController) {
        super(mainController, "Setting of Julia", "Set details of Julia.");

        this.addExeButton("julia", "path_julia", null);
    }
}
