/*
 * Connects one family of machine-learning potentials to the generic GNNPAdapter, answering its
 * hooks from the MatGLModelType registry. getModelName turns the command's fourth value into a
 * bare model name when its parent equals the additional-models directory. pathFromModelName
 * expands a known, non-pre-trained name back into a quoted absolute path under that directory.
 * DFT-D3 is reported as available, and the information dialog is LMFXMatGLDialog.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.gnnp.MatGLModelType;

import java.io.File;
import java.util.List;

public final class MatGLAdapter extends GNNPAdapter<MatGLModelType> {

    protected MatGLAdapter() {
        super("matgl");
    }

    @Override
    protected boolean isDFTD3Available() {
        return true;
    }

    @Override
    protected void updateAdditionalModelTypes() {
        MatGLModelType.updateAdditionalModelTypes();
    }

    @Override
    protected MatGLModelType getDefaultModelType() {
        return MatGLModelType.getDefaultModelType();
    }

    @Override
    protected List<MatGLModelType> getAllModelTypes() {
        return MatGLModelType.values();
    }

    @Override
    protected String getModelName(LMCommand cmdPairCoeff) {
        if (cmdPairCoeff == null) {
            return null;
        }

        String modelName = null;

        String[] values = cmdPairCoeff.getValues();
        // Three or fewer values give null. Example: a fourth value of D/foo, with D the additional
        // directory and foo a registered name, returns foo; any other value comes back unchanged.
        if (values != null && values.length > 3) {
            modelName = values[3];

            File dir = modelName == null ? null : new File(modelName);
            File parent = dir == null ? null : dir.getParentFile();

            // The match is on the path name, not the file, so a relative or differently written
            // path to the same directory keeps the full value.
            if (parent != null && parent.equals(MatGLModelType.getAdditionalDirectory())) {
                String name = dir == null ? null : dir.getName();
                MatGLModelType modelType = name == null ? null : MatGLModelType.valueOfName(name);

                if (modelType != null) {
                    modelName = name;
                }
            }
        }

        return modelName;
    }

    @Override
    protected String pathFromModelName(String modelName) {
        // Null and blank names skip the lookup and are returned as they are.
        if (modelName == null || modelName.isBlank()) {
            return modelName;
        }

        MatGLModelType modelType = MatGLModelType.valueOfName(modelName);
        // Pre-trained and unknown names pass through; a registered additional name becomes the
        // absolute path under the additional directory, wrapped in double quotes.
        if (modelType != null && !modelType.isPreTrained()) {
            modelName = "\"" + new File(MatGLModelType.getAdditionalDirectory(), modelName).getAbsolutePath()
                    + "\"";
        }

        return modelName;
    }

    @Override
    protected LMFXGNNPDialog getInfoDialog() {
        return new LMFXMatGLDialog();
    }
}
