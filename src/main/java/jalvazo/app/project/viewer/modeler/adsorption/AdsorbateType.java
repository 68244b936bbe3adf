/*
 * A holder class, not meant to be instantiated, that gives the location of the user's adsorbate
 * folder under the system path from Environments, creating the folder on first use.
 */
package jalvazo.app.project.viewer.modeler.adsorption;

import jalvazo.com.env.Environments;

import java.io.File;

/**
 * Adsorbate molecules of the modeler. The user's own molecules (XYZ files) live in a folder of the
 * system folder.
 */
public final class AdsorbateType {

    private static final String NAME_OF_ADDITIONAL_DIRECTORY = "adsorbates";

    private AdsorbateType() {
    }

    /**
     * The folder of the user's adsorbates, made if missing; null without a system folder.
     */
    public static File getAdditionalDirectory() {
        String rootPath = Environments.getSystemPathRegular();
        if (rootPath == null) {
            return null;
        }

        File directory = new File(rootPath, NAME_OF_ADDITIONAL_DIRECTORY);
        // mkdirs does nothing when the folder already exists, so every call may run it. The File
        // is returned either way.
        directory.mkdirs();
        return directory;
    }
}
