/*
 * Builds the NeuralMD settings dialog with three executable entries, sannp, sannp_gpu and slhmc,
 * stored under path_sannp, path_sannp_gpu and path_slhmc, each with null as its third argument.
 */
package jalvazo.app.setting.neuralmd;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;

/**
 * The executables of NeuralMD, the same programs the Linux binaries hold.
 */
public class NMDFXPathDialog extends FXSettingDialog {

    public NMDFXPathDialog(NLFXMainController mainController) {
        super(mainController, "Setting of NeuralMD", "Set details of NeuralMD.");

        this.addExeButton("sannp", "path_sannp", null);
        this.addExeButton("sannp_gpu", "path_sannp_gpu", null);
        this.addExeButton("slhmc", "path_slhmc", null);
    }
}
