/*
 * Connects a second family of machine-learning potentials to the generic GNNPAdapter, answering
 * its hooks from the MACEOFFModelType registry. getModelName maps the command's fourth value back
 * to a short model name when it points into that registry's additional directory.
 * pathFromModelName turns a non-pre-trained name into a quoted absolute path inside that
 * directory. DFT-D3 is reported as unavailable, and the information dialog is the same
 * LMFXMACEDialog that MACEAdapter opens.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.gnnp.MACEOFFModelType;

import java.io.File;
import java.util.List;

public final class MACEOFFAdapter extends GNNPAdapter<MACEOFFModelType> {

    protected MACEOFFAdapter() {
        super("mace-off");
    }

    /**
     * DFT-D3 is reported as unavailable here.
     */
    @Override
    protected boolean isDFTD3Available() {
        return false;
    }

    @Override
    protected void updateAdditionalModelTypes() {
        MACEOFFModelType.updateAdditionalModelTypes();
    }

    @Override
    protected MACEOFFModelType getDefaultModelType() {
        return MACEOFFModelType.getDefaultModelType();
    }

    @Override
    protected List<MACEOFFModelType> getAllModelTypes() {
        return MACEOFFModelType.values();
    }

    @Override
    protected String getModelName(LMCommand cmdPairCoeff) {
        if (cmdPairCoeff == null) {
            return null;
        }

        String modelName = null;

        String[] values = cmdPairCoeff.getValues();
        // A command with three or fewer values gives null. Otherwise the fourth value is returned
        // unchanged unless it is shortened below.
        if (values != null && values.length > 3) {
            modelName = values[3];

            File modelFile = modelName == null ? null : new File(modelName);
            File parent = modelFile == null ? null : modelFile.getParentFile();

            // The parent must equal the additional directory exactly as a path name. Example:
            // D/bar becomes bar only if bar is a known model name; another directory, or an
            // unknown name, keeps the full value.
            if (parent != null && parent.equals(MACEOFFModelType.getAdditionalDirectory())) {
                String name = modelFile == null ? null : modelFile.getName();
                MACEOFFModelType modelType = name == null ? null : MACEOFFModelType.valueOfName(name);

                if (modelType != null) {
                    modelName = name;
                }
            }
        }

        return modelName;
    }

    @Override
    protected String pathFromModelName(String modelName) {
        // Null and blank names are returned as they are, without a lookup.
        if (modelName == null || modelName.isBlank()) {
            return modelName;
        }

        MACEOFFModelType modelType = MACEOFFModelType.valueOfName(modelName);
        // Only known names that are not pre-trained are expanded; pre-trained and unknown names
        // are returned unchanged.
        if (modelType != null && !modelType.isPreTrained()) {
            modelName = "\"" + new File(MACEOFFModelType.getAdditionalDirectory(), modelName).getAbsolutePath()
                    + "\"";
        }

        return modelName;
    }

    /**
     * Opens the same information dialog as MACEAdapter, so its title, text and Browse target are
     * those of LMFXMACEDialog.
     */
    @Override
    protected LMFXGNNPDialog getInfoDialog() {
        return new LMFXMACEDialog();
    }
}
