/*
 * Adapts the CHGNet model family to the GNNPAdapter contract. Model listing, defaults and
 * refreshes go to static CHGNetModelType methods. getModelName reads a model name back out of a
 * pair_coeff command, and pathFromModelName turns a name into the text written there, so the two
 * undo each other for models kept in the additional directory.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.gnnp.CHGNetModelType;

import java.io.File;
import java.util.List;

public final class CHGNetAdapter extends GNNPAdapter<CHGNetModelType> {

    protected CHGNetAdapter() {
        super("chgnet");
    }

    @Override
    protected boolean isDFTD3Available() {
        return true;
    }

    @Override
    protected void updateAdditionalModelTypes() {
        CHGNetModelType.updateAdditionalModelTypes();
    }

    @Override
    protected CHGNetModelType getDefaultModelType() {
        return CHGNetModelType.getDefaultModelType();
    }

    @Override
    protected List<CHGNetModelType> getAllModelTypes() {
        return CHGNetModelType.values();
    }

    @Override
    protected String getModelName(LMCommand cmdPairCoeff) {
        if (cmdPairCoeff == null) {
            return null;
        }

        String modelName = null;

        String[] values = cmdPairCoeff.getValues();
        // Index 3 normally holds the model name itself. When it is the keyword path (any case) and
        // a fifth value exists, index 4 holds a file instead. That file is accepted only if its
        // parent equals the additional directory and its name is a known model type; otherwise the
        // result is null.
        if (values != null && 3 < values.length) {
            if (values.length != 4 && "path".equalsIgnoreCase(values[3])) {
                File mlFile = values[4] == null ? null : new File(values[4]);
                File mlDir = mlFile == null ? null : mlFile.getParentFile();

                if (mlDir != null && mlDir.equals(CHGNetModelType.getAdditionalDirectory())) {
                    String name = mlFile == null ? null : mlFile.getName();
                    CHGNetModelType chgnetType = name == null ? null : CHGNetModelType.valueOfName(name);
                    modelName = chgnetType == null ? null : name;
                }

            } else {
                modelName = values[3];
            }
        }

        return modelName;
    }

    @Override
    protected String pathFromModelName(String modelName) {
        if (modelName == null || modelName.isBlank()) {
            return modelName;
        }

        // Pretrained and unknown names, and blank or null ones, pass through unchanged. A known
        // non-pretrained name m becomes path "<absolute additional directory>/m".
        CHGNetModelType modelType = CHGNetModelType.valueOfName(modelName);
        if (modelType != null && !modelType.isPreTrained()) {
            modelName = "path \"" + new File(CHGNetModelType.getAdditionalDirectory(), modelName).getAbsolutePath()
                    + "\"";
        }

        return modelName;
    }

    @Override
    protected LMFXGNNPDialog getInfoDialog() {
        return new LMFXCHGNetDialog();
    }
}
