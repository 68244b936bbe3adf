/*
 * Adapts GNNPAdapter to the "mattersim" pair style, passing model-type queries straight to
 * MatterSimModelType's static methods. It also translates model names in both directions between a
 * pair_coeff value and a file in MatterSimModelType's additional directory. getModelName turns a
 * stored path in that directory back into a bare file name. pathFromModelName does the reverse for
 * names of non-pre-trained types.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.gnnp.MatterSimModelType;

import java.io.File;
import java.util.List;

public final class MatterSimAdapter extends GNNPAdapter<MatterSimModelType> {

    protected MatterSimAdapter() {
        super("mattersim");
    }

    @Override
    protected boolean isDFTD3Available() {
        return true;
    }

    @Override
    protected void updateAdditionalModelTypes() {
        MatterSimModelType.updateAdditionalModelTypes();
    }

    @Override
    protected MatterSimModelType getDefaultModelType() {
        return MatterSimModelType.getDefaultModelType();
    }

    @Override
    protected List<MatterSimModelType> getAllModelTypes() {
        return MatterSimModelType.values();
    }

    @Override
    protected String getModelName(LMCommand cmdPairCoeff) {
        if (cmdPairCoeff == null) {
            return null;
        }

        String modelName = null;

        // a model stored in the additional directory is reported by its file name
        String[] values = cmdPairCoeff.getValues();
        // The model is taken from the fourth value, and with three or fewer values the result
        // stays null. The value is returned as it stands unless its parent directory equals the
        // additional directory and its file name is a known model type. In that case only the file
        // name is kept, e.g. a path ending in my.ckpt inside that directory becomes my.ckpt.
        if (values != null && values.length > 3) {
            modelName = values[3];

            File modelFile = modelName == null ? null : new File(modelName);
            File parent = modelFile == null ? null : modelFile.getParentFile();
            if (parent != null && parent.equals(MatterSimModelType.getAdditionalDirectory())) {
                String name = modelFile == null ? null : modelFile.getName();
                MatterSimModelType modelType = name == null ? null : MatterSimModelType.valueOfName(name);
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

        // Null or blank names, pre-trained types and names matching no type come back unchanged. A
        // known non-pre-trained name such as my.ckpt becomes the absolute path of that file inside
        // the additional directory, wrapped in double quotes so a path containing spaces stays one
        // command value.
        MatterSimModelType modelType = MatterSimModelType.valueOfName(modelName);
        if (modelType != null && !modelType.isPreTrained()) {
            modelName = "\"" + new File(MatterSimModelType.getAdditionalDirectory(), modelName).getAbsolutePath()
                    + "\"";
        }

        return modelName;
    }

    @Override
    protected LMFXGNNPDialog getInfoDialog() {
        return new LMFXMatterSimDialog();
    }
}
