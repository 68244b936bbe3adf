/*
 * Adapts the FAIRChem model family to the GNNPAdapter contract. Model listing, defaults and
 * refreshes go to static FAIRChemModelType methods. getModelName recovers a model name from a
 * pair_coeff command, and pathFromModelName produces the text written for a name, so the two undo
 * each other for models kept in the additional directory.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.gnnp.FAIRChemModelType;

import java.io.File;
import java.util.List;

public final class FAIRChemAdapter extends GNNPAdapter<FAIRChemModelType> {

    protected FAIRChemAdapter() {
        super("fairchem");
    }

    @Override
    protected boolean isDFTD3Available() {
        return true;
    }

    @Override
    protected void updateAdditionalModelTypes() {
        FAIRChemModelType.updateAdditionalModelTypes();
    }

    @Override
    protected FAIRChemModelType getDefaultModelType() {
        return FAIRChemModelType.getDefaultModelType();
    }

    @Override
    protected List<FAIRChemModelType> getAllModelTypes() {
        return FAIRChemModelType.values();
    }

    @Override
    protected String getModelName(LMCommand cmdPairCoeff) {
        if (cmdPairCoeff == null) {
            return null;
        }

        String modelName = null;

        String[] values = cmdPairCoeff.getValues();
        // Index 3 is usually the model name itself. If it is the keyword path (any case) and a
        // fifth value exists, index 4 names a file instead. That file counts only when its parent
        // equals the additional directory and its name is a known model type; otherwise null is
        // returned.
        if (values != null && 3 < values.length) {
            if (values.length != 4 && "path".equalsIgnoreCase(values[3])) {
                File mlFile = values[4] == null ? null : new File(values[4]);
                File mlDir = mlFile == null ? null : mlFile.getParentFile();

                if (mlDir != null && mlDir.equals(FAIRChemModelType.getAdditionalDirectory())) {
                    String name = mlFile == null ? null : mlFile.getName();
                    FAIRChemModelType fairchemType = name == null ? null : FAIRChemModelType.valueOfName(name);
                    modelName = fairchemType == null ? null : name;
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

        // Pretrained, unknown, blank and null names are returned unchanged. A known non-pretrained
        // name m becomes path "<absolute additional directory>/m".
        FAIRChemModelType modelType = FAIRChemModelType.valueOfName(modelName);
        if (modelType != null && !modelType.isPreTrained()) {
            modelName = "path \"" + new File(FAIRChemModelType.getAdditionalDirectory(), modelName).getAbsolutePath()
                    + "\"";
        }

        return modelName;
    }

    @Override
    protected LMFXGNNPDialog getInfoDialog() {
        return new LMFXFAIRChemDialog();
    }
}
