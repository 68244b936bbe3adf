/*
 * Manages the FlexNet license server on Linux by running lmutil and lmgrd from exec.LINUX/flex as
 * child processes. startServer first asks lmutil lmstat whether a server for the recorded license
 * file is already up and that file is unchanged. Otherwise it stops any server and tries each .lic
 * file from the license directory with lmgrd. The first file that lmstat confirms is recorded
 * through FlexNetLicenseFile.setFile. Each external command gets WAIT_AFTER_COMMAND milliseconds
 * and is killed if still running. A separate helper runs ldd on lmgrd to find where a loader
 * library resolves when its standard path is absent, and caches the answer.
 */
package jalvazo.com.license.flexnet;

import jalvazo.com.env.Environments;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public final class FlexNetLinux {

    /**
     * Time limit in milliseconds for each lmgrd, lmutil or ldd run; WAIT_AFTER_STARTING_SERVER is
     * the pause before lmstat checks a server that has just been started.
     */
    private static final long WAIT_AFTER_COMMAND = 2500;
    private static final long WAIT_AFTER_STARTING_SERVER = 200;

    /**
     * Path matched against ldd output for lmgrd; its absence on disk is the condition under which
     * a substitute is looked for.
     */
    private static final String GLIBC = "/lib64/ld-lsb-x86-64.so.3";

    private static FlexNetLinux instance = null;

    public static FlexNetLinux getInstance() {
        if (instance == null) {
            instance = new FlexNetLinux();
        }
        return instance;
    }

    private File flexDir;
    private File licenceDir;
    /**
     * null means not searched yet; an empty Optional means searched with nothing found, so ldd
     * runs at most once.
     */
    private Optional<String> altGlibc;

    /**
     * Construction throws off Linux, so getInstance throws there as well; both directories are
     * relative to the working directory.
     */
    private FlexNetLinux() {
        if (!Environments.isLinux()) {
            throw new RuntimeException("FlexNet only supports Linux.");
        }

        File execDir = new File("exec.LINUX");
        this.flexDir = new File(execDir, "flex");
        this.licenceDir = new File("license");

        this.altGlibc = null;
    }

    /**
     * withLicense also requires the license directory, which only startServer needs for its scan
     * of .lic files.
     */
    private boolean checkDirs(boolean withLicense) {
        if (this.flexDir == null) {
            return false;
        }

        try {
            if (!this.flexDir.isDirectory()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        if (withLicense) {
            if (this.licenceDir == null) {
                return false;
            }

            try {
                if (!this.licenceDir.isDirectory()) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    public boolean startServer() {
        if (!this.checkDirs(true)) {
            return false;
        }

        File lmutilFile = new File(this.flexDir, "lmutil");
        try {
            if (!lmutilFile.isFile() || !lmutilFile.canExecute()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // Fast path: a server already answering for the recorded file is reused, but only while
        // that file still carries the time saved by setFile.
        File licenseFile0 = FlexNetLicenseFile.getInstance().getFile();
        if (startedServer(lmutilFile, licenseFile0) && FlexNetLicenseFile.getInstance().isValidFile()) {
            return true;
        }

        File[] licenseFiles = null;
        try {
            // Only names ending in .lic are candidates; listFiles yields null if the directory
            // cannot be listed, which ends the attempt.
            licenseFiles = this.licenceDir.listFiles((dir, name) -> {
                if (name != null && name.endsWith(".lic")) {
                    return true;
                } else {
                    return false;
                }
            });
        } catch (Exception e) {
            return false;
        }

        if (licenseFiles == null || licenseFiles.length < 1) {
            return false;
        }

        // Puts nanolabo.lic first, the rest by name and null entries last; for example, b.lic,
        // nanolabo.lic, a.lic becomes nanolabo.lic, a.lic, b.lic.
        Arrays.sort(licenseFiles, (file1, file2) -> {
            String name1 = (file1 == null) ? null : file1.getName();
            String name2 = (file2 == null) ? null : file2.getName();
            if (name1 == null && name2 == null) {
                return 0;
            } else if (name1 == null) {
                return 1;
            } else if (name2 == null) {
                return -1;
            } else if ("nanolabo.lic".equals(name1)) {
                return -1;
            } else if ("nanolabo.lic".equals(name2)) {
                return 1;
            } else {
                return name1.compareTo(name2);
            }
        });

        File lmgrdFile = new File(this.flexDir, "lmgrd");
        try {
            if (!lmgrdFile.isFile() || !lmgrdFile.canExecute()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // Any running server for the recorded file is brought down before new candidates are
        // tried, whatever stopServer returns.
        this.stopServer();

        for (File licenseFile : licenseFiles) {
            if (licenseFile == null) {
                continue;
            }

            // lmgrd must exit with code 0 within the limit, and after a short wait lmstat must
            // report the server up for that same file. The first file that passes both becomes the
            // recorded license file; if none passes, the method returns false.
            if (this.startServer(lmgrdFile, licenseFile)) {
                synchronized (this) {
                    try {
                        this.wait(WAIT_AFTER_STARTING_SERVER);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (this.startedServer(lmutilFile, licenseFile)) {
                    FlexNetLicenseFile.getInstance().setFile(licenseFile);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean startServer(File lmgrdFile, File licenseFile) {
        String lmgrdPath = (lmgrdFile == null) ? null : lmgrdFile.getAbsolutePath();
        if (lmgrdPath == null || lmgrdPath.isEmpty()) {
            return false;
        }

        String licensePath = (licenseFile == null) ? null : licenseFile.getAbsolutePath();
        // The log goes to lmgrd.log under the projects path when one is set; with no license path,
        // lmgrd gets no -c argument.
        String logPath = null;

        String projPath = Environments.getProjectsPath();
        if (projPath != null && !projPath.isEmpty()) {
            File logFile = new File(projPath, "lmgrd.log");
            logPath = logFile.getAbsolutePath();
        }

        try {
            ProcessBuilder builder = new ProcessBuilder(lmgrdPath);
            if (licensePath != null && !licensePath.isEmpty()) {
                builder.command().add("-c");
                builder.command().add(licensePath);
            }
            if (logPath != null && !logPath.isEmpty()) {
                builder.command().add("-l");
                builder.command().add(logPath);
            }

            Process process = builder.start();
            // Success needs lmgrd to exit with code 0 within the limit; a run still going has its
            // streams closed, is killed and counts as a failure.
            boolean isEnded = process.waitFor(WAIT_AFTER_COMMAND, TimeUnit.MILLISECONDS);
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                process.destroy();
                process.destroyForcibly();
                return false;
            }

            int endCode = process.exitValue();
            if (endCode == 0) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean startedServer(File lmutilFile, File licenseFile) {
        String lmutilPath = (lmutilFile == null) ? null : lmutilFile.getAbsolutePath();
        if (lmutilPath == null || lmutilPath.isEmpty()) {
            return false;
        }

        String licensePath = (licenseFile == null) ? null : licenseFile.getAbsolutePath();

        BufferedReader reader = null;

        try {
            ProcessBuilder builder = new ProcessBuilder(lmutilPath, "lmstat");
            if (licensePath != null && !licensePath.isEmpty()) {
                builder.command().add("-c");
                builder.command().add(licensePath);
            }

            Process process = builder.start();

            // The output reader is opened before the wait and read only after lmstat has exited.
            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAIT_AFTER_COMMAND, TimeUnit.MILLISECONDS);
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                process.destroy();
                process.destroyForcibly();
                return false;
            }

            int endCode = process.exitValue();
            if (endCode != 0) {
                return false;
            }

            // Lines split on whitespace and colons, so "advanced: UP ..." yields the tokens
            // advanced and UP. A line starting with that pair ("advanced" matched
            // case-sensitively, UP in any case) is the only thing that counts as a running server.
            String line = null;
            boolean hasAdvancedUp = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                String[] strList = line.split("[\\s:]+");
                if (strList == null || strList.length <= 1) {
                    continue;
                }

                String firstWord = strList[0];
                String secondWord = strList[1];
                if ("advanced".equals(firstWord) && "UP".equalsIgnoreCase(secondWord)) {
                    hasAdvancedUp = true;
                    break;
                }
            }

            return hasAdvancedUp;

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when lmstat no longer sees a server afterwards; unlike startServer, it
     * does not need the license directory.
     */
    public boolean stopServer() {
        if (!this.checkDirs(false)) {
            return false;
        }

        File lmutilFile = new File(this.flexDir, "lmutil");
        try {
            if (!lmutilFile.isFile() || !lmutilFile.canExecute()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        File licenseFile = FlexNetLicenseFile.getInstance().getFile();

        this.stopServer(lmutilFile, licenseFile);
        if (this.startedServer(lmutilFile, licenseFile)) {
            return false;
        }

        return true;
    }

    private boolean stopServer(File lmutilFile, File licenseFile) {
        String lmutilPath = (lmutilFile == null) ? null : lmutilFile.getAbsolutePath();
        if (lmutilPath == null || lmutilPath.isEmpty()) {
            return false;
        }

        String licensePath = (licenseFile == null) ? null : licenseFile.getAbsolutePath();

        try {
            // lmdown -q is given the recorded license file when one is known. Its exit code does
            // not decide the outcome of the public stopServer, which checks with lmstat instead.
            ProcessBuilder builder = new ProcessBuilder(lmutilPath, "lmdown", "-q");
            if (licensePath != null && !licensePath.isEmpty()) {
                builder.command().add("-c");
                builder.command().add(licensePath);
            }

            Process process = builder.start();
            boolean isEnded = process.waitFor(WAIT_AFTER_COMMAND, TimeUnit.MILLISECONDS);
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                process.destroy();
                process.destroyForcibly();
                return false;
            }

            int endCode = process.exitValue();
            if (endCode == 0) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getGlibc() {
        return GLIBC;
    }

    /**
     * The first call runs findAlternativeGlibc and caches the result, null included, in altGlibc,
     * so later calls skip the ldd run.
     */
    public String getAlternativeGlibc() {
        if (this.altGlibc != null) {
            if (this.altGlibc.isPresent()) {
                return this.altGlibc.get();
            } else {
                return null;
            }
        }

        String strAltGlibc = this.findAlternativeGlibc();

        this.altGlibc = Optional.ofNullable(strAltGlibc);
        if (this.altGlibc != null && this.altGlibc.isPresent()) {
            return this.altGlibc.get();
        } else {
            return null;
        }
    }

    /**
     * Returns null when the standard path exists, when lmgrd is missing, or when ldd fails or
     * times out. Otherwise it scans ldd output for a line starting with GLIBC in the form "name =>
     * path ..." and returns that path if the file exists. For example, "/lib64/ld-lsb-x86-64.so.3
     * => /opt/l.so (addr)" yields /opt/l.so.
     */
    private String findAlternativeGlibc() {
        if (!this.checkDirs(false)) {
            return null;
        }

        String libName = GLIBC;
        File libFile = new File(libName);
        try {
            // An existing file means no substitute is needed; an exception from the check is
            // ignored and the search continues.
            if (libFile.exists()) {
                return null;
            }
        } catch (Exception e) {
            // do nothing
        }

        File lmgrdFile = new File(this.flexDir, "lmgrd");
        try {
            if (!lmgrdFile.isFile() || !lmgrdFile.canExecute()) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        String lmgrdPath = (lmgrdFile == null) ? null : lmgrdFile.getAbsolutePath();
        if (lmgrdPath == null || lmgrdPath.isEmpty()) {
            return null;
        }

        BufferedReader reader = null;

        try {
            ProcessBuilder builder = new ProcessBuilder("ldd", lmgrdPath);

            Process process = builder.start();

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAIT_AFTER_COMMAND, TimeUnit.MILLISECONDS);
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                    // do nothing
                }
                process.destroy();
                process.destroyForcibly();
                return null;
            }

            int endCode = process.exitValue();
            if (endCode != 0) {
                return null;
            }

            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith(libName)) {
                    continue;
                }

                String[] strList = line.split("\\s+");
                if (strList == null || strList.length <= 2) {
                    continue;
                }

                String arrow = strList[1];
                String path = strList[2];

                if (!"=>".equals(arrow)) {
                    continue;
                }

                File file = (path == null) ? null : new File(path);
                try {
                    if (file == null || !file.exists()) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }

                return path;
            }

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

        return null;
    }

    /**
     * True only when a substitute path was found, the standard path is missing and the substitute
     * exists; the existence checks run at each call, not only when the path was cached.
     */
    public boolean needAlternativeGlibc() {
        String strAltGlibc = this.getAlternativeGlibc();
        if (strAltGlibc == null || strAltGlibc.isEmpty()) {
            return false;
        }

        File orgFile = new File("/lib64/ld-lsb-x86-64.so.3");
        File altFile = new File(strAltGlibc);
        try {
            if (orgFile.exists() || !altFile.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
