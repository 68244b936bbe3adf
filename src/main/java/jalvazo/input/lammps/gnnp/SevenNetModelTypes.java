/*
 * Registry of SevenNet models: four built-in names with "7net-0" as the default, plus one model
 * per non-blank subdirectory of the additional folder named by DIR_NAME. Unlike Orb, whose extra
 * models are single .ckpt files, here each directory is a model, and its name becomes the model
 * name.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.io.FileFilter;

public final class SevenNetModelTypes extends GNNPModelTypes<SevenNetModelType> {

    private static final String DIR_NAME = ".sevennet";

    protected SevenNetModelTypes() {
        // Order matters: indexOfDefaultModelType() indexes into this list.
        super(new SevenNetModelType[] {
                new SevenNetModelType("7net-0"),
                new SevenNetModelType("7net-l3i5"),
                new SevenNetModelType("7net-mf-ompa"),
                new SevenNetModelType("7net-omat")
        });
    }

    @Override
    protected int indexOfDefaultModelType() {
        // Index 0 is "7net-0".
        return 0;
    }

    @Override
    protected FileFilter getAdditionalFileFilter() {
        // As with MatGL, each additional model is a subdirectory holding the deployed files.
        return file -> {
            if (file == null) {
                return false;
            }

            // isDirectory() may throw; the entry is then skipped rather than ending the scan.
            try {
                if (!file.isDirectory()) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            String name = file.getName();
            name = name == null ? null : name.trim();

            // A name made only of spaces is rejected, matching the check in
            // createAdditionalModelType, so an accepted entry always yields a model.
            return name != null && !name.isEmpty();
        };
    }

    @Override
    protected SevenNetModelType createAdditionalModelType(File file) {
        String name = (file == null) ? null : file.getName();
        name = (name == null) ? null : name.trim();

        if (name == null || name.isEmpty()) {
            return null;
        }

        // The model takes the trimmed directory name and is not pretrained.
        return new SevenNetModelType(name, false);
    }

    @Override
    protected String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }
}
