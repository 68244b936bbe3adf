/*
 * Supplies the MACE registry: fourteen built-in model names, the default, and the rule that turns
 * files ending in .model in the .mace directory into extra model types, which the base class
 * collects on update.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.io.FileFilter;

public final class MACEModelTypes extends GNNPModelTypes<MACEModelType> {

    private static final String DIR_NAME = ".mace";

    protected MACEModelTypes() {
        // Only the last three entries are flagged localPreTrained; the others leave it false.
        super(new MACEModelType[] {
                new MACEModelType("small"),
                new MACEModelType("medium"),
                new MACEModelType("large"),
                new MACEModelType("small-0b"),
                new MACEModelType("medium-0b"),
                new MACEModelType("small-0b2"),
                new MACEModelType("medium-0b2"),
                new MACEModelType("large-0b2"),
                new MACEModelType("medium-0b3"),
                new MACEModelType("medium-mpa-0"),
                new MACEModelType("medium-omat-0"),
                new MACEModelType("mace-osaka24-small", true),
                new MACEModelType("mace-osaka24-medium", true),
                new MACEModelType("mace-osaka24-large", true)
        });
    }

    @Override
    protected int indexOfDefaultModelType() {
        // Index 12 picks the thirteenth entry, mace-osaka24-medium, one of the localPreTrained
        // ones.
        return 12;
    }

    @Override
    protected FileFilter getAdditionalFileFilter() {
        return file -> {
            if (file == null) {
                return false;
            }

            try {
                // Directories are rejected; a SecurityException from isFile is logged and the
                // entry skipped.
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

            // Case-insensitive, so "x.MODEL" passes; a dotless name is compared whole, so a file
            // named just "model" also passes.
            String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();

            return "model".equals(ext);
        };
    }

    @Override
    protected MACEModelType createAdditionalModelType(File file) {
        String name = (file == null) ? null : file.getName();
        name = (name == null) ? null : name.trim();

        if (name == null || name.isEmpty()) {
            return null;
        }

        // The model name keeps its .model suffix and both flags are false.
        return new MACEModelType(name, false, false);
    }

    @Override
    protected String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }
}
