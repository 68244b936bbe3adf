/*
 * Supplies the FAIRChem registry: twelve built-in model names, the default, and the rule that
 * turns .pt, .pth and .tar files in the .fairchem directory into extra model types. The base class
 * drives these hooks when it lists, looks up or refreshes models.
 */
package jalvazo.input.lammps.gnnp;

import java.io.File;
import java.io.FileFilter;

public final class FAIRChemModelTypes extends GNNPModelTypes<FAIRChemModelType> {

    private static final String DIR_NAME = ".fairchem";

    protected FAIRChemModelTypes() {
        // The first six entries are flagged localPreTrained; the remaining six use the
        // one-argument constructor, so that flag is false, and all twelve stay preTrained.
        super(new FAIRChemModelType[] {
                new FAIRChemModelType("EquiformerV2-31M-OMat", true),
                new FAIRChemModelType("EquiformerV2-86M-OMat", true),
                new FAIRChemModelType("EquiformerV2-153M-OMat", true),
                new FAIRChemModelType("EquiformerV2-31M-OMat-Alex-MP", true),
                new FAIRChemModelType("EquiformerV2-86M-OMat-Alex-MP", true),
                new FAIRChemModelType("EquiformerV2-153M-OMat-Alex-MP", true),
                new FAIRChemModelType("EquiformerV2-83M-S2EF-OC20-2M"),
                new FAIRChemModelType("EquiformerV2-31M-S2EF-OC20-All+MD"),
                new FAIRChemModelType("EquiformerV2-153M-S2EF-OC20-All+MD"),
                new FAIRChemModelType("EquiformerV2-lE4-lF100-S2EFS-OC22"),
                new FAIRChemModelType("EquiformerV2-S2EF-ODAC"),
                new FAIRChemModelType("EquiformerV2-Large-S2EF-ODAC")
        });
    }

    @Override
    protected int indexOfDefaultModelType() {
        // Index 4 is the fifth entry, EquiformerV2-86M-OMat-Alex-MP.
        return 4;
    }

    @Override
    protected FileFilter getAdditionalFileFilter() {
        return file -> {
            if (file == null) {
                return false;
            }

            try {
                // isFile can throw a SecurityException; such a file is logged and skipped instead
                // of aborting the listing.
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

            // The extension check is case-insensitive; a name with no dot is compared whole.
            String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();

            if (!("pt".equals(ext) || "pth".equals(ext) || "tar".equals(ext))) {
                return false;
            }

            return true;
        };
    }

    @Override
    protected FAIRChemModelType createAdditionalModelType(File file) {
        String name = (file == null) ? null : file.getName();
        name = (name == null) ? null : name.trim();

        if (name == null || name.isEmpty()) {
            return null;
        }

        // Extra entries are neither preTrained nor localPreTrained, and keep the extension in
        // their name.
        return new FAIRChemModelType(name, false, false);
    }

    @Override
    protected String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }
}
