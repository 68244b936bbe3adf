/*
 * Singleton that finds a FlexNet license file and lazily parses it for host, user, product, ending
 * date, count and version fields. The path and the file's last-modified time are kept as persisted
 * properties. setFile replaces both and clears hasRead when either one changes, and isValidFile
 * compares the stored time with the file on disk. The getters other than getFile and getKeyId call
 * readFile first. readFile parses once until hasRead is cleared: it fills defaults from HostData,
 * then overrides them from SERVER and FEATURE lines. FlexNetLinux calls setFile once a server has
 * started with a license file.
 */
package jalvazo.com.license.flexnet;

import jalvazo.com.env.Environments;
import jalvazo.com.license.HostData;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class FlexNetLicenseFile implements LicenseFile {

    private static final String PROP_LIC_PATH = "license_path";
    private static final String PROP_LIC_TIME_STAMP = "license_time_stamp";

    /**
     * Fallback paths passed to getFileProperty: a relative license/nanolabo.lic, a path in the
     * application support directory on macOS, and one under the regular projects path on the
     * Exabyte platform.
     */
    private static final File INIT_PATH = new File(new File("license"), "nanolabo.lic");

    private static final File INIT_PATH_MAC = new File(
            Environments.getMacOS().getApplicationSupportDirectory("license"), "nanolabo.lic");

    private static final File INIT_PATH_EXABYTE = new File(
            new File(Environments.getProjectsPathRegular(), "license"), "nanolabo.lic");

    /**
     * A stored time of 0 makes isValidFile return false, so a path never recorded through setFile
     * is not treated as valid.
     */
    private static final long INIT_TIME_STAMP = 0;

    private static FlexNetLicenseFile instance = null;

    /**
     * The constructor runs on the first call, so the platform checks and stored properties read
     * then decide the starting path.
     */
    public static FlexNetLicenseFile getInstance() {
        if (instance == null) {
            instance = new FlexNetLicenseFile();
        }
        return instance;
    }

    private File file;
    private long timeStamp;

    /**
     * hasRead guards readFile; the fields below hold the last parse and are reset at the start of
     * each new parse.
     */
    private boolean hasRead;
    private String hostName;
    private String hostCode;
    private String userName;
    private String endingDate;
    private String endingDateJupyter;
    private String count;
    private String countJupyter;
    private String version;
    private boolean nanolaboPro;
    private boolean withJupyter;

    private FlexNetLicenseFile() {
        // The Exabyte platform check takes precedence over the macOS check.
        if (License.getInstance().onExabytePlatform()) {
            this.file = Environments.getProp().getFileProperty(PROP_LIC_PATH, INIT_PATH_EXABYTE);

        } else if (Environments.isMac()) {
            this.file = Environments.getProp().getFileProperty(PROP_LIC_PATH, INIT_PATH_MAC);

        } else {
            this.file = Environments.getProp().getFileProperty(PROP_LIC_PATH, INIT_PATH);
        }

        this.timeStamp = Environments.getProp().getLongProperty(PROP_LIC_TIME_STAMP, INIT_TIME_STAMP);

        this.hasRead = false;
        this.hostName = null;
        this.hostCode = null;
        this.userName = null;
        this.endingDate = null;
        this.endingDateJupyter = null;
        this.count = null;
        this.countJupyter = null;
        this.version = null;
        this.nanolaboPro = false;
        this.withJupyter = false;
    }

    /**
     * True only when the file exists and its current lastModified equals the time saved by
     * setFile, so any edit afterwards makes it false; FlexNetLinux.startServer then scans the
     * license directory again instead of reusing the running server.
     */
    protected boolean isValidFile() {
        try {
            if (this.file == null || !this.file.isFile()) {
                return false;
            }

            if (this.timeStamp == 0) {
                return false;
            }

            long timeStamp = this.file.lastModified();
            if (timeStamp == this.timeStamp) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public File getFile() {
        return this.file;
    }

    /**
     * A change of path, a null path replacing a non-null one, or a changed or unknown time forces
     * the next getter to parse again. For example, the same path with its time moving from 1000 to
     * 2000 clears hasRead. The new path and time are persisted in both cases.
     */
    protected void setFile(File file) {
        if (file == null) {
            if (this.file != null) {
                this.hasRead = false;
            }

        } else {
            if (!file.equals(this.file)) {
                this.hasRead = false;
            }
        }

        long timeStamp = 0;
        if (file != null) {
            try {
                timeStamp = file.lastModified();
            } catch (Exception e) {
                timeStamp = 0;
            }
        }

        // lastModified yields 0 for a missing file and the catch also yields 0, so such a file is
        // always read again.
        if (timeStamp == 0 || timeStamp != this.timeStamp) {
            this.hasRead = false;
        }

        this.file = file;
        this.timeStamp = timeStamp;

        Environments.getProp().setProperty(PROP_LIC_PATH, this.file);
        Environments.getProp().setProperty(PROP_LIC_TIME_STAMP, this.timeStamp);
    }

    @Override
    public String getHostName() {
        this.readFile();
        return this.hostName;
    }

    @Override
    public String getHostCode() {
        this.readFile();
        return this.hostCode;
    }

    @Override
    public String getUserName() {
        this.readFile();
        return this.userName;
    }

    @Override
    public String getKeyId() {
        // keyId is not supported with FlexNet
        return null;
    }

    @Override
    public String getEndingDate() {
        this.readFile();
        return this.endingDate;
    }

    @Override
    public String getEndingDateJupyter() {
        this.readFile();
        return this.endingDateJupyter;
    }

    @Override
    public String getCount() {
        this.readFile();
        return this.count;
    }

    @Override
    public String getCountJupyter() {
        this.readFile();
        return this.countJupyter;
    }

    @Override
    public String getVersion() {
        this.readFile();
        return this.version;
    }

    @Override
    public boolean isNanolaboPro() {
        this.readFile();
        return this.nanolaboPro;
    }

    @Override
    public boolean isWithJupyter() {
        this.readFile();
        return this.withJupyter;
    }

    /**
     * Fields are reset before parsing so values from a previous file cannot survive. hostName,
     * hostCode and userName start from HostData and are replaced only when the file provides them.
     * With a null file those defaults stand, and hasRead stays true.
     */
    private void readFile() {
        if (this.hasRead) {
            return;
        }

        this.hasRead = true;
        this.hostName = HostData.getInstance().getName();
        this.hostCode = HostData.getInstance().getCode();
        this.userName = HostData.getInstance().getUser();
        this.endingDate = null;
        this.endingDateJupyter = null;
        this.count = null;
        this.countJupyter = null;
        this.version = null;
        this.nanolaboPro = false;
        this.withJupyter = false;

        if (this.file == null) {
            return;
        }

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(this.file));
            String line = null;
            boolean hasReadServer = false;
            boolean hasReadNanoLabo = false;
            boolean hasReadJupyter = false;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                // Only the first SERVER line counts: token 1 is the host name, and token 2, if it
                // starts with COMPOSITE=, gives the host code after those 10 characters. For
                // example, "SERVER h1 COMPOSITE=X1 27000" sets hostName h1 and hostCode X1.
                if (line.startsWith("SERVER")) {
                    if (!hasReadServer) {
                        hasReadServer = true;

                        String[] strList = line.split("\\s+");
                        if (strList != null && strList.length > 1) {
                            this.hostName = strList[1];
                        }
                        if (strList != null && strList.length > 2) {
                            String compositeField = strList[2];
                            if (compositeField != null && compositeField.startsWith("COMPOSITE=")) {
                                this.hostCode = compositeField.substring(10);
                            }
                        }
                    }
                    continue;
                }

                if (line.startsWith("FEATURE")) {
                    String[] strList = line.split("\\s+");
                    if (strList != null && strList.length >= 1) {

                        String product = null;
                        if (strList.length > 1) {
                            product = strList[1];
                        }

                        // The first nanolabo or nanopro FEATURE line wins and sets nanolaboPro,
                        // and later lines for either product are ignored; likewise only the first
                        // nanojupyter line is used and sets withJupyter.
                        boolean toReadNanoLabo = false;
                        boolean toReadJupyter = false;
                        if (product != null && !product.isEmpty()) {
                            if ("nanolabo".equals(product)) {
                                if (!hasReadNanoLabo) {
                                    hasReadNanoLabo = true;
                                    toReadNanoLabo = true;
                                    this.nanolaboPro = false;
                                }

                            } else if ("nanopro".equals(product)) {
                                if (!hasReadNanoLabo) {
                                    hasReadNanoLabo = true;
                                    toReadNanoLabo = true;
                                    this.nanolaboPro = true;
                                }

                            } else if ("nanojupyter".equals(product)) {
                                if (!hasReadJupyter) {
                                    hasReadJupyter = true;
                                    toReadJupyter = true;
                                    this.withJupyter = true;
                                }
                            }
                        }

                        // For the main product, whitespace tokens 3 to 6 are version, ending date,
                        // count and a USER= field, and token 2 is skipped. For example, "FEATURE
                        // nanopro d 2.0 E 5 USER=u1" gives version 2.0, endingDate E, count 5 and
                        // userName u1.
                        if (toReadNanoLabo) {
                            if (strList != null && strList.length > 3) {
                                this.version = strList[3];
                            }
                            if (strList != null && strList.length > 4) {
                                this.endingDate = strList[4];
                            }
                            if (strList != null && strList.length > 5) {
                                this.count = strList[5];
                            }
                            if (strList != null && strList.length > 6) {
                                String userField = strList[6];
                                if (userField != null && userField.startsWith("USER=")) {
                                    this.userName = userField.substring(5);
                                }
                            }

                        } else if (toReadJupyter) {
                            if (strList != null && strList.length > 4) {
                                this.endingDateJupyter = strList[4];
                            }
                            if (strList != null && strList.length > 5) {
                                this.countJupyter = strList[5];
                            }
                        }
                    }
                    continue;
                }
            }

        } catch (IOException e) {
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
    }
}
