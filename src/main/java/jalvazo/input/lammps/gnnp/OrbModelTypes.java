/*
 * Registry of Orb models: thirteen built-in names in a fixed order, with the first as the default,
 * plus one model for each .ckpt file accepted in the additional folder named by DIR_NAME. The
 * filter picks the files, and createAdditionalModelType turns each into a model named after the
 * whole file name, extension included.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.io.FileFilter;

public final class OrbModelTypes extends GNNPModelTypes<OrbModelType> {

    private static final String DIR_NAME = ".orb";

    protected OrbModelTypes() {
        // Order matters: indexOfDefaultModelType() indexes into this list.
        super(new OrbModelType[] {
                new OrbModelType("orb-v3-conservative-inf-omat"),
                new OrbModelType("orb-v3-conservative-20-omat"),
                new OrbModelType("orb-v3-direct-inf-omat"),
                new OrbModelType("orb-v3-direct-20-omat"),
                new OrbModelType("orb-v3-conservative-inf-mpa"),
                new OrbModelType("orb-v3-conservative-20-mpa"),
                new OrbModelType("orb-v3-direct-inf-mpa"),
                new OrbModelType("orb-v3-direct-20-mpa"),
                new OrbModelType("orb-v2"),
                new OrbModelType("orb-d3-v2"),
                new OrbModelType("orb-d3-sm-v2"),
                new OrbModelType("orb-d3-xs-v2"),
                new OrbModelType("orb-mptraj-only-v2")
        });
    }

    @Override
    protected int indexOfDefaultModelType() {
        // Index 0 is "orb-v3-conservative-inf-omat".
        return 0;
    }

    @Override
    protected FileFilter getAdditionalFileFilter() {
        // Accepts regular files with a .ckpt extension, in any case.
        return file -> {
            if (file == null) {
                return false;
            }

            // isFile() can throw, for example a SecurityException; any failure counts as a file to
            // skip rather than ending the scan.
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

            // Takes the text after the last dot: "my-model.CKPT" gives "ckpt" and passes, while
            // "model" has no dot, so lastIndexOf gives -1, the whole name is compared, and it
            // fails.
            String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();

            return "ckpt".equals(ext);
        };
    }

    @Override
    protected OrbModelType createAdditionalModelType(File file) {
        String name = (file == null) ? null : file.getName();
        name = (name == null) ? null : name.trim();

        // Returns null rather than a model with an empty name.
        if (name == null || name.isEmpty()) {
            return null;
        }

        // Models loaded from files are not pretrained.
        return new OrbModelType(name, false);
    }

    @Override
    protected String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }
}
