/*
 * Supplies the MACE-OFF registry: three built-in sizes with medium as default, and the rule that
 * turns .model files in the .mace_off directory into extra, not pre-trained, model types for the
 * base class to collect.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.io.FileFilter;

public final class MACEOFFModelTypes extends GNNPModelTypes<MACEOFFModelType> {

    private static final String DIR_NAME = ".mace_off";

    protected MACEOFFModelTypes() {
        super(new MACEOFFModelType[] {
                new MACEOFFModelType("small"),
                new MACEOFFModelType("medium"),
                new MACEOFFModelType("large")
        });
    }

    @Override
    protected int indexOfDefaultModelType() {
        // Index 1 is "medium".
        return 1;
    }

    @Override
    protected FileFilter getAdditionalFileFilter() {
        return file -> {
            if (file == null) {
                return false;
            }

            try {
                // Only regular files count; if isFile throws, the entry is logged and skipped.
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

            // Lower-cased, so "Net.Model" passes; without a dot the whole name is compared.
            String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();

            return "model".equals(ext);
        };
    }

    @Override
    protected MACEOFFModelType createAdditionalModelType(File file) {
        String name = (file == null) ? null : file.getName();
        name = (name == null) ? null : name.trim();

        if (name == null || name.isEmpty()) {
            return null;
        }

        // Keeps the trimmed file name, suffix included, as the model name.
        return new MACEOFFModelType(name, false);
    }

    @Override
    protected String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }
}
