/*
 * Supplies the CHGNet registry: two built-in version names, the default choice, and how files in
 * the .chgnet directory become extra model types. The base class calls these hooks from its
 * update, lookup and default methods.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.io.FileFilter;

public final class CHGNetModelTypes extends GNNPModelTypes<CHGNetModelType> {

    private static final String DIR_NAME = ".chgnet";

    protected CHGNetModelTypes() {
        super(new CHGNetModelType[] {
                new CHGNetModelType("0.2.0"),
                new CHGNetModelType("0.3.0")
        });
    }

    @Override
    protected int indexOfDefaultModelType() {
        // Picks the second built-in entry, "0.3.0".
        return 1;
    }

    @Override
    protected FileFilter getAdditionalFileFilter() {
        return file -> {
            if (file == null) {
                return false;
            }

            try {
                if (!file.isFile()) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            String name = file.getName();
            name = name == null ? null : name.trim();

            if (name == null || name.isEmpty()) {
                return false;
            }

            // With no dot, lastIndexOf gives -1 and the whole name is taken, so "weights.PTH"
            // yields "pth" while "weights" yields "weights" and is rejected.
            String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();

            if (!("pt".equals(ext) || "pth".equals(ext) || "tar".equals(ext))) {
                return false;
            }

            return true;
        };
    }

    @Override
    protected CHGNetModelType createAdditionalModelType(File file) {
        String name = (file == null) ? null : file.getName();
        name = (name == null) ? null : name.trim();

        if (name == null || name.isEmpty()) {
            return null;
        }

        // The model name is the trimmed file name with its extension, marked not pre-trained.
        return new CHGNetModelType(name, false);
    }

    @Override
    protected String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }
}
