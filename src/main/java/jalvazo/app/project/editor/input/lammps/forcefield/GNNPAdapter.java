/*
 * Base for GNNP model-family adapters, each identified by a trimmed, non-blank type name.
 * Subclasses list model types, pick a default, convert between model names and pair_coeff values,
 * and supply an info dialog. The constructor calls updateAdditionalModelTypes, so overrides run
 * before subclass fields are initialised.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.gnnp.GNNPModelType;

import java.util.List;

public abstract class GNNPAdapter<T extends GNNPModelType> {

    private String gnnpType;

    protected GNNPAdapter(String gnnpType) {
        if (gnnpType == null || gnnpType.isBlank()) {
            throw new IllegalArgumentException("gnnpType is blank.");
        }

        this.gnnpType = gnnpType.trim();

        this.updateAdditionalModelTypes();
    }

    protected String getGnnpType() {
        return this.gnnpType;
    }

    protected abstract boolean isDFTD3Available();

    protected abstract void updateAdditionalModelTypes();

    protected abstract T getDefaultModelType();

    protected abstract List<T> getAllModelTypes();

    protected abstract String getModelName(LMCommand cmdPairCoeff);

    protected abstract String pathFromModelName(String modelName);

    protected abstract LMFXGNNPDialog getInfoDialog();
}
