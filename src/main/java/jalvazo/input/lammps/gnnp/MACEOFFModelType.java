/*
 * Serves MACE-OFF model choices through static methods that forward to one MACEOFFModelTypes
 * registry, created on first use and shared afterwards. Instances come only from that registry:
 * its three built-in sizes, or .model files found in its extra directory.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.util.List;

public final class MACEOFFModelType extends GNNPModelType {

    /**
     * Null until the first static call builds it.
     */
    private static MACEOFFModelTypes modelTypes = null;

    private static MACEOFFModelTypes getModelTypes() {
        if (modelTypes == null) {
            modelTypes = new MACEOFFModelTypes();
        }

        return modelTypes;
    }

    public static MACEOFFModelType getDefaultModelType() {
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

    public static List<MACEOFFModelType> values() {
        return getModelTypes().values();
    }

    public static MACEOFFModelType valueOfName(String name) {
        return getModelTypes().valueOfName(name);
    }

    protected MACEOFFModelType(String name) {
        super(name);
    }

    /**
     * Passed false for entries read from disk; the one-argument form keeps preTrained true.
     */
    protected MACEOFFModelType(String name, boolean preTrained) {
        super(name, preTrained);
    }
}
