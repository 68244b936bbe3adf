/*
 * Supplies the MatterSim registry: two built-in model names, the first as default, and the rule
 * that turns .pt, .pth and .tar files in the .mattersim directory into extra model types for the
 * base class to gather on update.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.io.FileFilter;

public final class MatterSimModelTypes extends GNNPModelTypes<MatterSimModelType> {

    private static final String DIR_NAME = ".mattersim";

    protected MatterSimModelTypes() {
        super(new MatterSimModelType[] {
                new MatterSimModelType("MatterSim-v1.0.0-1M"),
                new MatterSimModelType("MatterSim-v1.0.0-5M")
        });
    }

    @Override
    protected int indexOfDefaultModelType() {
        // Index 0 picks MatterSim-v1.0.0-1M.
        return 0;
    }

    @Override
    protected FileFilter getAdditionalFileFilter() {
        return file -> {
            if (file == null) {
                return false;
            }

            try {
                // Only regular files pass; if isFile throws, the file is logged and skipped.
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

            // Lower-cased, so "w.PTH" passes as "pth"; a name with no dot is compared whole.
            String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();

            if (!("pt".equals(ext) || "pth".equals(ext) || "tar".equals(ext))) {
                return false;
            }

            return true;
        };
    }

    @Override
    protected MatterSimModelType createAdditionalModelType(File file) {
        String name = (file == null) ? null : file.getName();
        name = (name == null) ? null : name.trim();

        if (name == null || name.isEmpty()) {
            return null;
        }

        // The name keeps its extension and the entry is not pre-trained.
        return new MatterSimModelType(name, false);
    }

    @Override
    protected String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }
}
