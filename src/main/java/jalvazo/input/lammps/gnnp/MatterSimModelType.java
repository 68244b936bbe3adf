/*
 * Serves MatterSim model choices through static methods that forward to one MatterSimModelTypes
 * registry, created on first use and reused afterwards. Instances come only from that registry:
 * its two built-in names, or .pt, .pth and .tar files from its extra directory.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.util.List;

public final class MatterSimModelType extends GNNPModelType {

    private static MatterSimModelTypes modelTypes = null;

    private static MatterSimModelTypes getModelTypes() {
        if (modelTypes == null) {
            modelTypes = new MatterSimModelTypes();
        }

        return modelTypes;
    }

    public static MatterSimModelType getDefaultModelType() {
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

    public static List<MatterSimModelType> values() {
        return getModelTypes().values();
    }

    /**
     * Returns null for unknown or null names; built-ins win over extras with the same name.
     */
    public static MatterSimModelType valueOfName(String name) {
        return getModelTypes().valueOfName(name);
    }

    protected MatterSimModelType(String name) {
        super(name);
    }

    protected MatterSimModelType(String name, boolean preTrained) {
        super(name, preTrained);
    }
}
