/*
 * Serves CHGNet model choices through static methods that each forward to one shared
 * CHGNetModelTypes registry, created lazily on the first call. Instances come only from that
 * registry, either from its built-in list or from files in its extra directory.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.util.List;

public final class CHGNetModelType extends GNNPModelType {

    private static CHGNetModelTypes modelTypes = null;

    private static CHGNetModelTypes getModelTypes() {
        if (modelTypes == null) {
            modelTypes = new CHGNetModelTypes();
        }

        return modelTypes;
    }

    public static CHGNetModelType getDefaultModelType() {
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

    /**
     * Built-in entries come first, then any found by the last updateAdditionalModelTypes call.
     */
    public static List<CHGNetModelType> values() {
        return getModelTypes().values();
    }

    public static CHGNetModelType valueOfName(String name) {
        return getModelTypes().valueOfName(name);
    }

    protected CHGNetModelType(String name) {
        super(name);
    }

    /**
     * Used with false for models read from disk.
     */
    protected CHGNetModelType(String name, boolean preTrained) {
        super(name, preTrained);
    }
}
