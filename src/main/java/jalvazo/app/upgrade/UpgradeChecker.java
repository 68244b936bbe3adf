/*
 * Fetches the first line of a version file and compares it, part by part as numbers, with VERSION
 * to tell whether a newer release exists. getInstance lazily creates the single instance.
 * getVersionStatus reads the file afresh on every call, with no caching, and turns every failure
 * into UNKNOWN.
 */
package jalvazo.app.upgrade;

import jalvazo.com.env.Environments;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Compares the version of this program with the latest published version, the first line of the
 * text at the address of the setting upgrade_version_url (any URL, a file: URL included).
 */
public final class UpgradeChecker {

    private static final String PROP_VERSION_URL = "upgrade_version_url";

    private static final String DEFAULT_VERSION_URL = "https://www.vendor.example/version.txt";

    /**
     * The version of this program.
     */
    public static final String VERSION = "3.1";

    private static final int TIMEOUT_MILLIS = 3000;

    private static UpgradeChecker instance = null;

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized UpgradeChecker getInstance() {
        if (instance == null) {
            instance = new UpgradeChecker();
        }
        return instance;
    }

    private UpgradeChecker() {
    }

    /**
     * Reads the latest version now. UNKNOWN when the address cannot be read or holds no version
     * such as "3.1".
     */
    public VersionStatus getVersionStatus() {
        String latest = null;
        try {
            // Any failure here, such as a malformed setting, an unreachable address or a timeout,
            // is caught as Exception and gives UNKNOWN.
            URLConnection connection = new URL(Environments.getProp().getProperty(PROP_VERSION_URL, DEFAULT_VERSION_URL))
                    .openConnection();
            // Connecting and reading are each limited to 3000 ms, so a slow host cannot hold the
            // caller indefinitely.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                latest = reader.readLine();
            }
        } catch (Exception e) {
            return VersionStatus.UNKNOWN;
        }

        try {
            // An empty file gives null, read as an empty string. Its single empty part fails
            // parseInt and yields UNKNOWN, as text like 3.2-beta does. A published version equal
            // to or lower than VERSION gives LATEST.
            return compareVersions(VERSION, latest == null ? "" : latest.trim()) < 0 ? VersionStatus.OLDER
                    : VersionStatus.LATEST;
        } catch (NumberFormatException e) {
            return VersionStatus.UNKNOWN;
        }
    }

    /**
     * Compares dotted versions part by part as numbers, so "3.2" &lt; "3.10"; a missing part is 0.
     */
    private static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Example: 3.1 against 3.10 compares 3 with 3, then 1 with 10, and gives OLDER. For
            // 3.1 against 3.1.0 the missing third part is padded with 0, so the versions are
            // equal.
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }
}
