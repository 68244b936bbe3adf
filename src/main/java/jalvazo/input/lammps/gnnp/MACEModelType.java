/*
 * Serves MACE model choices through static methods that forward to one lazily created
 * MACEModelTypes registry. Each instance adds a localPreTrained flag to the base name and
 * preTrained flag; isLocalPreTrained looks it up by name.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.util.List;

public final class MACEModelType extends GNNPModelType {

    private static MACEModelTypes modelTypes = null;

    private static MACEModelTypes getModelTypes() {
        if (modelTypes == null) {
            modelTypes = new MACEModelTypes();
        }

        return modelTypes;
    }

    public static MACEModelType getDefaultModelType() {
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

    public static List<MACEModelType> values() {
        return getModelTypes().values();
    }

    public static MACEModelType valueOfName(String name) {
        return getModelTypes().valueOfName(name);
    }

    /**
     * Unknown names give false instead of an error.
     */
    public static boolean isLocalPreTrained(String name) {
        MACEModelType modelType = getModelTypes().valueOfName(name);
        return (modelType == null) ? false : modelType.localPreTrained;
    }

    /**
     * Fixed at construction; defaults to false in the one-argument form.
     */
    private boolean localPreTrained;

    protected MACEModelType(String name) {
        super(name);
        this.localPreTrained = false;
    }

    /**
     * The boolean sets localPreTrained only; preTrained stays true, as for the other built-ins.
     */
    protected MACEModelType(String name, boolean localPreTrained) {
        super(name);
        this.localPreTrained = localPreTrained;
    }

    /**
     * Used for models read from disk, where both flags are false.
     */
    protected MACEModelType(String name, boolean preTrained, boolean localPreTrained) {
        super(name, preTrained);
        this.localPreTrained = localPreTrained;
    }
}
