/*
 * Decides whether the macOS application still carries the system quarantine extended attribute,
 * and drives its removal. getInstance lazily creates one shared instance, or returns null on any
 * other platform, so callers must check the result. isQuarantined checks three things in order:
 * the OS version, then a marker property that dequarantine stores after a successful run, then
 * several files, each probed with the xattr command. Because the marker lives in the shared
 * environment properties, a later isQuarantined call only re-probes the files once a run has
 * succeeded.
 */
package jalvazo.app.macos;

import jalvazo.com.env.Environments;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public final class MacOSDequarantiner {

    /**
     * Key of the marker property; the value written in dequarantine must equal the literal
     * compared in isQuarantined, so both must change together.
     */
    private static final String PROP_MACOS_DEQUARANTINED = "macos_dequarantined";

    /**
     * Upper bound for each xattr probe; a probe that runs longer counts as not quarantined.
     */
    private static final long COMMAND_TIME = 3000; // msec

    private static MacOSDequarantiner instance = null;

    /**
     * The singleton is created on first call and reused afterwards.
     */
    public static MacOSDequarantiner getInstance() {
        if (!Environments.isMac()) {
            return null;
        }

        if (instance == null) {
            instance = new MacOSDequarantiner();
        }

        return instance;
    }

    private MacOSDequarantiner() {
        super();
    }

    /**
     * Blocks on the modal dialog and stores the marker only when every command succeeded; a failed
     * or cancelled run leaves the property untouched.
     */
    public boolean dequarantine() {
        NLFXDequarantineDialog dialog = new NLFXDequarantineDialog();
        boolean status = dialog.showAndDequarantine();
        if (status) {
            Environments.getProp().setProperty(PROP_MACOS_DEQUARANTINED, "3.1");
            System.out.println("[macOS] de-quarantined.");
        } else {
            System.out.println("[macOS] not de-quarantined.");
        }
        return status;
    }

    /**
     * On OS versions that need the check, returns true when no matching marker is stored or when
     * any probed file still has the attribute. On 10.14 and earlier it returns false without
     * probing.
     */
    public boolean isQuarantined() {
        if (!this.isQuarantinedVersion()) {
            return false;
        }
        String dequarantinedVersion = Environments.getProp().getProperty(PROP_MACOS_DEQUARANTINED, null);
        if (dequarantinedVersion != null && dequarantinedVersion.equals("3.1")) {
            // The jar is looked up under the bundle's Contents/Resources/bin; if the bundle
            // directory is unknown, this probe is skipped rather than counted as quarantined.
            File nanolaboFile = Environments.getMacOS().getApplicationDirectory("Contents");
            if (nanolaboFile != null) {
                nanolaboFile = new File(nanolaboFile, "Resources");
                nanolaboFile = new File(nanolaboFile, "bin");
                nanolaboFile = new File(nanolaboFile, "nanolabo.jar");
                if (isQuarantinedFile(nanolaboFile)) {
                    return true;
                }
            }
            // Null or missing executables return false from isQuarantinedFile, so an absent file
            // never forces the dialog.
            File qeFile = Environments.getFilePaths().getQuantumESPRESSOExecFile();
            if (isQuarantinedFile(qeFile)) {
                return true;
            }
            File lammpsFile = Environments.getFilePaths().getLAMMPSExecFile();
            if (isQuarantinedFile(lammpsFile)) {
                return true;
            }

            File sentinelFile = MacOSSentinelChecker.SENTINEL_FILE;
            if (isQuarantinedFile(sentinelFile)) {
                return true;
            }

            return false;
        } else {
            // A missing marker, or one with any other value, means no successful run was recorded,
            // so the files are not probed at all.
            return true;
        }
    }

    /**
     * Treats anything it cannot positively read as 10.14 or earlier as needing the check. For
     * example, "10.14.6" gives false, while "10.15", "11.2", "", null, "10" and "10.x" all give
     * true.
     */
    private boolean isQuarantinedVersion() {
        String version = Environments.getMacOS().getVersion();
        String cpuType = Environments.getMacOS().getCpuType();
        System.out.println("[macOS] Version: " + (version == null ? "unknown" : version));
        System.out.println("[macOS] CpuType: " + (cpuType == null ? "unknown" : cpuType));

        version = version == null ? null : version.trim();
        if (version == null || version.isEmpty()) {
            return true;
        }

        // split takes a regex, so the dot is escaped; "10.15.7" yields ["10","15","7"], and a
        // single field such as "12" fails the length test and returns true.
        String[] subVersion = version.split("\\.");
        if (subVersion == null || subVersion.length < 2) {
            return true;
        }

        String majorVersion = subVersion[0];
        majorVersion = majorVersion == null ? null : majorVersion.trim();
        if (majorVersion == null || majorVersion.isEmpty()) {
            return true;
        } else if (!"10".equals(majorVersion)) {
            return true;
        }

        String minorVersion = subVersion[1];
        minorVersion = minorVersion == null ? null : minorVersion.trim();
        if (minorVersion == null || minorVersion.isEmpty()) {
            return true;
        } else {
            try {
                int minor = Integer.parseInt(minorVersion);
                if (minor >= 15) {
                    return true;

                } else {
                    return false;
                }

            } catch (NumberFormatException e) {
                return true;
            }
        }
    }

    /**
     * Returns true only when `xattr -p` exits with 0 within the time limit and prints a non-blank
     * line; a null, missing or unreadable file, a timeout and any exception all give false.
     */
    private boolean isQuarantinedFile(File file) {
        if (file == null) {
            return false;
        }

        try {
            if (!file.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        String path = file.getPath();
        if (path == null || path.isEmpty()) {
            return false;
        }

        BufferedReader reader = null;
        try {
            // Arguments are passed separately with no shell involved, so spaces in the path need
            // no quoting.
            ProcessBuilder builder = new ProcessBuilder("xattr", "-p", "com.apple.quarantine", path);
            Process process = builder.start();

            InputStream inpStream = process.getInputStream();
            // The reader is created before waiting so that the finally block can close it on every
            // path.
            reader = new BufferedReader(new InputStreamReader(inpStream));
            boolean isEnded = process.waitFor(COMMAND_TIME, TimeUnit.MILLISECONDS);
            // On timeout, the streams are closed and the process is killed before reporting not
            // quarantined.
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                    // do nothing.
                }
                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                    // do nothing.
                }
                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                    // do nothing.
                }

                process.destroy();
                process.destroyForcibly();
                return false;
            }

            int exitCode = process.exitValue();
            // A nonzero exit, as when the attribute is absent, counts as not quarantined.
            if (exitCode != 0) {
                return false;
            }

            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                return true;
            }

            return false;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Reached only after an exception, which is logged and treated as not quarantined.
        return false;
    }
}
