/*
 * Answers macOS-only questions: the enclosing .app bundle and named files in it, the per-user
 * support folder and files in it, and the OS version and CPU architecture from system properties.
 * Each member checks Environments.isMac() first, the name-taking forms through the plain getters,
 * so on other systems they return null without touching the file system.
 */
package jalvazo.com.env;

import java.io.File;

/**
 * Folders and data of macOS. Every member gives null on other systems.
 */
public final class EnvMacOS {

    private static final String SUPPORT_NAME = "jalvazo";

    EnvMacOS() {
    }

    /**
     * The ".app" bundle that holds the running program; null when it runs from elsewhere.
     */
    public File getApplicationDirectory() {
        if (!Environments.isMac()) {
            return null;
        }

        try {
            // Walks upward from the location of the code that holds Environments to the first
            // folder whose name ends in .app; e.g. a jar at Foo.app/Contents/Java/x.jar yields
            // Foo.app. Reaching the root without a match gives null, and any failure here, such as
            // no code source or a non-file URI, is printed and also gives null.
            File file = new File(Environments.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; file != null; file = file.getParentFile()) {
                if (file.getName().endsWith(".app")) {
                    return file;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public File getApplicationDirectory(String name) {
        File directory = this.getApplicationDirectory();
        return directory == null ? null : new File(directory, name);
    }

    /**
     * ~/Library/Application Support/jalvazo.
     */
    public File getApplicationSupportDirectory() {
        if (!Environments.isMac()) {
            return null;
        }
        return new File(new File(new File(System.getProperty("user.home"), "Library"), "Application Support"),
                SUPPORT_NAME);
    }

    public File getApplicationSupportDirectory(String name) {
        File directory = this.getApplicationSupportDirectory();
        return directory == null ? null : new File(directory, name);
    }

    public String getVersion() {
        return Environments.isMac() ? System.getProperty("os.version") : null;
    }

    public String getCpuType() {
        return Environments.isMac() ? System.getProperty("os.arch") : null;
    }
}
