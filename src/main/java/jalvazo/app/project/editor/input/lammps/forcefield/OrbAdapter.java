/*
 * Adapts GNNPAdapter to the "orb" pair style, passing model-type queries to OrbModelType's static
 * methods and reporting isDFTD3Available as false. In pair_coeff, a model appears either as a bare
 * name, or as the keyword path followed by a quoted file in OrbModelType's additional directory.
 * pathFromModelName writes the second form for non-pre-trained types, and getModelName reads both
 * forms back to a bare name.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.gnnp.OrbModelType;

import java.io.File;
import java.util.List;

public final class OrbAdapter extends GNNPAdapter<OrbModelType> {

    protected OrbAdapter() {
        super("orb");
    }

    @Override
    protected boolean isDFTD3Available() {
        return false;
    }

    @Override
    protected void updateAdditionalModelTypes() {
        OrbModelType.updateAdditionalModelTypes();
    }

    @Override
    protected OrbModelType getDefaultModelType() {
        return OrbModelType.getDefaultModelType();
    }

    @Override
    protected List<OrbModelType> getAllModelTypes() {
        return OrbModelType.values();
    }

    @Override
    protected String getModelName(LMCommand cmdPairCoeff) {
        if (cmdPairCoeff == null) {
            return null;
        }

        String modelName = null;

        // either a model name, or the keyword "path" followed by a model file in the additional directory
        String[] values = cmdPairCoeff.getValues();
        if (values != null && values.length > 3) {
            // The path form is recognised only when a fifth value exists and the fourth is path in
            // any letter case. Its file is accepted only if it lies directly in the additional
            // directory and its name is a known type; otherwise the result is null. Any other
            // fourth value, e.g. a pre-trained name, is returned as it stands.
            if (values.length != 4 && "path".equalsIgnoreCase(values[3])) {
                File file = values[4] == null ? null : new File(values[4]);
                File parent = file == null ? null : file.getParentFile();
                if (parent != null && parent.equals(OrbModelType.getAdditionalDirectory())) {
                    String name = file == null ? null : file.getName();
                    OrbModelType modelType = name == null ? null : OrbModelType.valueOfName(name);
                    if (modelType != null) {
                        modelName = name;
                    }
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

        OrbModelType modelType = OrbModelType.valueOfName(modelName);
        // A non-pre-trained my.model becomes path followed by the quoted absolute path of my.model
        // in the additional directory, which is two values in the command. Pre-trained, unknown,
        // null and blank names come back unchanged.
        if (modelType != null && !modelType.isPreTrained()) {
            modelName = "path \"" + new File(OrbModelType.getAdditionalDirectory(), modelName).getAbsolutePath()
                    + "\"";
        }

        return modelName;
    }

    @Override
    protected LMFXGNNPDialog getInfoDialog() {
        return new LMFXOrbDialog();
    }
}
