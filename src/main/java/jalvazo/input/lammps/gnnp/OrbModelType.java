/*
 * Orb model types: named instances handed out by static methods that each forward to one
 * OrbModelTypes registry, built on the first call to any of them. The registry holds the built-in
 * names and, after updateAdditionalModelTypes(), models for the files OrbModelTypes accepts, so
 * values() and valueOfName() reflect the last update.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.util.List;

public final class OrbModelType extends GNNPModelType {

    /**
     * Created on first use; all static methods share this instance, so models added by
     * updateAdditionalModelTypes() stay visible to values() and valueOfName().
     */
    private static OrbModelTypes modelTypes = null;

    /**
     * Any static method may be the first one called, so each goes through this accessor rather
     * than reading the field.
     */
    private static OrbModelTypes getModelTypes() {
        if (modelTypes == null) {
            modelTypes = new OrbModelTypes();
        }

        return modelTypes;
    }

    public static OrbModelType getDefaultModelType() {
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

    public static List<OrbModelType> values() {
        return getModelTypes().values();
    }

    public static OrbModelType valueOfName(String name) {
        return getModelTypes().valueOfName(name);
    }

    protected OrbModelType(String name) {
        super(name);
    }

    /**
     * The flag here is preTrained; models loaded from files pass false.
     */
    protected OrbModelType(String name, boolean preTrained) {
        super(name, preTrained);
    }
}
