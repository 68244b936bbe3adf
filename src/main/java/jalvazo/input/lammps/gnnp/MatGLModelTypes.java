/*
 * Supplies the MatGL registry: ten built-in model names, the default, and the rule that makes each
 * subdirectory of the .m3gnet directory an extra model type. Unlike the other registries here,
 * extras are directories rather than files.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.io.FileFilter;

public final class MatGLModelTypes extends GNNPModelTypes<MatGLModelType> {

    private static final String DIR_NAME = ".m3gnet";

    protected MatGLModelTypes() {
        super(new MatGLModelType[] {
                new MatGLModelType("M3GNet-MP-2021.2.8-PES"),
                new MatGLModelType("M3GNet-MP-2021.2.8-DIRECT-PES"),
                new MatGLModelType("M3GNet-MatPES-PBE-v2025.1-PES"),
                new MatGLModelType("M3GNet-MatPES-r2SCAN-v2025.1-PES"),
                new MatGLModelType("CHGNet-MPtrj-2023.12.1-2.7M-PES"),
                new MatGLModelType("CHGNet-MPtrj-2024.2.13-11M-PES"),
                new MatGLModelType("CHGNet-MatPES-PBE-2025.2.10-2.7M-PES"),
                new MatGLModelType("CHGNet-MatPES-r2SCAN-2025.2.10-2.7M-PES"),
                new MatGLModelType("TensorNet-MatPES-PBE-v2025.1-PES"),
                new MatGLModelType("TensorNet-MatPES-r2SCAN-v2025.1-PES")
        });
    }

    @Override
    protected int indexOfDefaultModelType() {
        // Index 2 picks the third entry, the first MatPES-PBE name.
        return 2;
    }

    @Override
    protected FileFilter getAdditionalFileFilter() {
        // Each additional model here is a subdirectory, not a file. Any non-blank name is accepted, hidden ones included.
        return file -> {
            if (file == null) {
                return false;
            }

            try {
                // A SecurityException from isDirectory is logged and the entry rejected rather
                // than ending the scan.
                if (!file.isDirectory()) {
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

            // No extension check applies, so any directory passes, whatever it contains.
            return true;
        };
    }

    @Override
    protected MatGLModelType createAdditionalModelType(File file) {
        // The model name is the trimmed directory name, so surrounding spaces in it are dropped.
        String name = (file == null) ? null : file.getName();
        name = (name == null) ? null : name.trim();

        if (name == null || name.isEmpty()) {
            return null;
        }

        // Marked not pre-trained, which separates it from the ten built-ins.
        return new MatGLModelType(name, false);
    }

    @Override
    protected String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }
}
