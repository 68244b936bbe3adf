/*
 * Serves FAIRChem model choices through static methods that forward to one lazily created
 * FAIRChemModelTypes registry. Besides the base name and preTrained flag, each instance carries a
 * localPreTrained flag that isLocalPreTrained reads by name.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.util.List;

public final class FAIRChemModelType extends GNNPModelType {

    private static FAIRChemModelTypes modelTypes = null;

    private static FAIRChemModelTypes getModelTypes() {
        if (modelTypes == null) {
            modelTypes = new FAIRChemModelTypes();
        }

        return modelTypes;
    }

    public static FAIRChemModelType getDefaultModelType() {
        return getModelTypes().getDefaultModelType();
    }

    public static void updateAdditionalModelTypes() {
        getModelTypes().updateAdditionalModelTypes();
    }

    public static String nameOfAdditionalDirectory() {
        return getModelTypes().nameOfAdditionalDirectory();
    }

    public static File getAdditionalDirectory() {
        return getModelTypes().getAdditionalDirectory();
    }

    public static List<FAIRChemModelType> values() {
        return getModelTypes().values();
    }

    public static FAIRChemModelType valueOfName(String name) {
        return getModelTypes().valueOfName(name);
    }

    /**
     * Returns false both for names the registry does not know and for models whose flag is unset;
     * entries found on disk are built with it false.
     */
    public static boolean isLocalPreTrained(String name) {
        FAIRChemModelType modelType = getModelTypes().valueOfName(name);
        return (modelType == null) ? false : modelType.localPreTrained;
    }

    /**
     * Set only at construction and never changed afterwards.
     */
    private boolean localPreTrained;

    protected FAIRChemModelType(String name) {
        super(name);
        this.localPreTrained = false;
    }

    /**
     * Here the boolean is localPreTrained, not preTrained; preTrained stays true through the
     * one-argument base constructor.
     */
    protected FAIRChemModelType(String name, boolean localPreTrained) {
        super(name);
        this.localPreTrained = localPreTrained;
    }

    protected FAIRChemModelType(String name, boolean preTrained, boolean localPreTrained) {
        super(name, preTrained);
        this.localPreTrained = localPreTrained;
    }
}
