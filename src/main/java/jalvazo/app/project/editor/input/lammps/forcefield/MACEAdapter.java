/*
 * Connects one family of machine-learning potentials to the generic GNNPAdapter, answering its
 * hooks from the MACEModelType registry. getModelName reads the command's fourth value and
 * shortens it to a bare model name when it points into the additional-models directory.
 * pathFromModelName does the reverse, expanding a name that is not pre-trained into a quoted
 * absolute path. DFT-D3 is reported as available, and the information dialog is LMFXMACEDialog.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.gnnp.MACEModelType;

import java.io.File;
import java.util.List;

public final class MACEAdapter extends GNNPAdapter<MACEModelType> {

    protected MACEAdapter() {
        super("mace");
    }

    @Override
    protected boolean isDFTD3Available() {
        return true;
    }

    @Override
    protected void updateAdditionalModelTypes() {
        MACEModelType.updateAdditionalModelTypes();
    }

    @Override
    protected MACEModelType getDefaultModelType() {
        return MACEModelType.getDefaultModelType();
    }

    @Override
    protected List<MACEModelType> getAllModelTypes() {
        return MACEModelType.values();
    }

    @Override
    protected String getModelName(LMCommand cmdPairCoeff) {
        if (cmdPairCoeff == null) {
            return null;
        }

        String modelName = null;

        String[] values = cmdPairCoeff.getValues();
        // With fewer than four values the result is null. Example: a fourth value of D/foo, where
        // D equals the additional directory and foo is a known model name, becomes foo; any other
        // value is returned as it is.
        if (values != null && values.length > 3) {
            modelName = values[3];

            File modelFile = modelName == null ? null : new File(modelName);
            File parent = modelFile == null ? null : modelFile.getParentFile();

            // File.equals compares path names, not the files themselves, so a relative or
            // differently spelled path to the same directory does not match and the full value is
            // kept.
            if (parent != null && parent.equals(MACEModelType.getAdditionalDirectory())) {
                String name = modelFile == null ? null : modelFile.getName();
                MACEModelType modelType = name == null ? null : MACEModelType.valueOfName(name);

                if (modelType != null) {
                    modelName = name;
                }
            }
        }

        return modelName;
    }

    @Override
    protected String pathFromModelName(String modelName) {
        if (modelName == null || modelName.isBlank()) {
            return modelName;
        }

        MACEModelType modelType = MACEModelType.valueOfName(modelName);
        // Pre-trained and unknown names pass through unchanged; only names registered as
        // additional models become the absolute path inside the additional directory, wrapped in
        // double quotes.
        if (modelType != null && !modelType.isPreTrained()) {
            modelName = "\"" + new File(MACEModelType.getAdditionalDirectory(), modelName).getAbsolutePath()
                    + "\"";
        }

        return modelName;
    }

    @Override
    protected LMFXGNNPDialog getInfoDialog() {
        return new LMFXMACEDialog();
    }
}
