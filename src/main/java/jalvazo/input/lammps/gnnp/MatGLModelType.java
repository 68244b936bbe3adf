/*
 * Serves MatGL model choices through static methods that forward to one MatGLModelTypes registry,
 * built on first use and shared afterwards. Instances come only from that registry, either its
 * built-in names or subdirectories found in its extra directory.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.util.List;

public final class MatGLModelType extends GNNPModelType {

    private static MatGLModelTypes modelTypes = null;

    private static MatGLModelTypes getModelTypes() {
        if (modelTypes == null) {
            modelTypes = new MatGLModelTypes();
        }

        return modelTypes;
    }

    public static MatGLModelType getDefaultModelType() {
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
     * Built-ins first, then extras from the last update, in a new list each call.
     */
    public static List<MatGLModelType> values() {
        return getModelTypes().values();
    }

    public static MatGLModelType valueOfName(String name) {
        return getModelTypes().valueOfName(name);
    }

    protected MatGLModelType(String name) {
        super(name);
    }

    /**
     * Passed false for entries read from disk.
     */
    protected MatGLModelType(String name, boolean preTrained) {
        super(name, preTrained);
    }
}
