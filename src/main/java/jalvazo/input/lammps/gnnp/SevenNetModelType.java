/*
 * SevenNet model types: named instances handed out by static methods that forward to one
 * SevenNetModelTypes registry, built on the first call to any of them. The registry holds the four
 * built-in names and, after updateAdditionalModelTypes(), one model per accepted subdirectory, so
 * values() and valueOfName() reflect the last update.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.util.List;

public final class SevenNetModelType extends GNNPModelType {

    /**
     * Created on first use; all static methods share this instance, so models added by
     * updateAdditionalModelTypes() stay visible to values() and valueOfName().
     */
    private static SevenNetModelTypes modelTypes = null;

    /**
     * Every static method goes through this accessor, so whichever one is called first creates the
     * registry.
     */
    private static SevenNetModelTypes getModelTypes() {
        if (modelTypes == null) {
            modelTypes = new SevenNetModelTypes();
        }

        return modelTypes;
    }

    public static SevenNetModelType getDefaultModelType() {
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

    public static List<SevenNetModelType> values() {
        return getModelTypes().values();
    }

    public static SevenNetModelType valueOfName(String name) {
        return getModelTypes().valueOfName(name);
    }

    protected SevenNetModelType(String name) {
        super(name);
    }

    /**
     * The flag here is preTrained; models found as directories pass false.
     */
    protected SevenNetModelType(String name, boolean preTrained) {
        super(name, preTrained);
    }
}
