/*
 * Static hub for platform checks, locale switching, the projects and system folders, and the
 * shared helper objects. The OS name, the start-up locale and the helpers are fixed when the class
 * loads. The settings store is built lazily on the first getProp() call because it needs the
 * system folder, which is made on demand. The folder getters create missing folders and return
 * null when that fails.
 */
package jalvazo.com.env;

import java.io.File;
import java.util.Locale;

/**
 * The running platform, the projects and system folders, and the shared settings, paths,
 * websites and vendor data of the program.
 */
public final class Environments {

    /**
     * The Java system property that sets the projects folder.
     */
    public static final String PROP_PROJECTS = "jalvazo.projects";

    private static final String DEFAULT_PROJECTS_NAME = "jalvazo_projects";

    /**
     * Lowercased with the root locale so the checks do not depend on the default locale; e.g. "Mac
     * OS X" becomes "mac os x" and matches isMac(). A missing property gives an empty name that
     * matches no platform.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    /**
     * Captured at class load, which any call to toEnglishLocale() triggers first, so it always
     * holds the locale the program started with.
     */
    private static final Locale ORIGINAL_LOCALE = Locale.getDefault();

    private static final EnvFilePaths FILE_PATHS = new EnvFilePaths();

    private static final EnvWebsites WEBSITES = new EnvWebsites();

    private static final EnvVendor VENDOR = new EnvVendor();

    private static final EnvMacOS MAC_OS = new EnvMacOS();

    private static EnvProperties prop = null;

    private Environments() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    /**
     * The language of the default locale at start, before any toEnglishLocale().
     */
    public static boolean isJapanese() {
        return "ja".equals(ORIGINAL_LOCALE.getLanguage());
    }

    /**
     * Always false: no setting, start option or property turns the debug mode on.
     */
    public static boolean isDebug() {
        return false;
    }

    public static int getMaxCPUs() {
        // Clamped to at least 1, so the result is never zero.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    public static void toEnglishLocale() {
        Locale.setDefault(Locale.ENGLISH);
    }

    public static void toOriginalLocale() {
        Locale.setDefault(ORIGINAL_LOCALE);
    }

    /**
     * The projects folder: the system property jalvazo.projects, else
     * &lt;user home&gt;/jalvazo_projects. The folder may not exist yet.
     */
    public static String getProjectsPath() {
        String path = System.getProperty(PROP_PROJECTS);
        // A blank property counts as unset; the chosen path is then trimmed and made absolute
        // against the working folder.
        if (path == null || path.trim().isEmpty()) {
            path = new File(System.getProperty("user.home"), DEFAULT_PROJECTS_NAME).getPath();
        }
        return new File(path.trim()).getAbsolutePath();
    }

    /**
     * The projects folder, made if missing; null when it is not a folder.
     */
    public static String getProjectsPathRegular() {
        return regularDirectory(new File(getProjectsPath()));
    }

    /**
     * The system folder &lt;projects&gt;/&lt;system name&gt;, made if missing; null when it is not a folder.
     */
    public static String getSystemPathRegular() {
        return regularDirectory(new File(getProjectsPath(), FILE_PATHS.getSystemName()));
    }

    private static String regularDirectory(File directory) {
        // mkdirs() can fail without an exception, so the result comes from checking again; a plain
        // file at the path also leads to null.
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        return directory.isDirectory() ? directory.getPath() : null;
    }

    /**
     * The settings store, read from the system folder on the first call.
     */
    public static synchronized EnvProperties getProp() {
        if (prop == null) {
            // With no system folder the store gets a null file and keeps settings in memory only,
            // for this run.
            String sysPath = getSystemPathRegular();
            prop = new EnvProperties(sysPath == null ? null : new File(sysPath, EnvProperties.FILE_NAME));
        }
        return prop;
    }

    public static EnvWebsites getWebsites() {
        return WEBSITES;
    }

    public static EnvFilePaths getFilePaths() {
        return FILE_PATHS;
    }

    public static EnvVendor getAdvanceSoft() {
        return VENDOR;
    }

    public static EnvMacOS getMacOS() {
        return MAC_OS;
    }
}
