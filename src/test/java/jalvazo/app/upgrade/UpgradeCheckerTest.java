/*
 * Points the "upgrade_version_url" property at a temporary file holding one version line and
 * checks how UpgradeChecker ranks its own VERSION against it. The AfterEach removes the property
 * so later code never reads the temporary file.
 */
package jalvazo.app.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.com.env.Environments;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UpgradeCheckerTest {

    @AfterEach
    void removeAddress() {
        Environments.getProp().removeProperty("upgrade_version_url");
    }

    private static VersionStatus against(String latest) throws Exception {
        File file = File.createTempFile("version", ".txt");
        file.deleteOnExit();
        // A null version deletes the file, so the address points at nothing and the status must
        // come out UNKNOWN.
        if (latest == null) {
            file.delete();
        } else {
            Files.writeString(file.toPath(), latest + "\n");
        }
        Environments.getProp().setProperty("upgrade_version_url", file.toURI().toString());
        return UpgradeChecker.getInstance().getVersionStatus();
    }

    @Test
    void statusAgainstTheLatestVersion() throws Exception {
        assertEquals(VersionStatus.LATEST, against(UpgradeChecker.VERSION));
        // A remote version not newer than the running one keeps the status LATEST. A newer one,
        // such as "3.1.1" or "3.10", makes it OLDER.
        assertEquals(VersionStatus.LATEST, against("3.0.9"));
        assertEquals(VersionStatus.OLDER, against("3.1.1"));
        assertEquals(VersionStatus.OLDER, against("3.10"));
    }

    @Test
    void unknownWhenUnreadable() throws Exception {
        assertEquals(VersionStatus.UNKNOWN, against(null));
        // Content that is not a version, and an address that cannot be parsed, both give UNKNOWN
        // rather than an exception.
        assertEquals(VersionStatus.UNKNOWN, against("<html>"));
        Environments.getProp().setProperty("upgrade_version_url", "no address");
        assertEquals(VersionStatus.UNKNOWN, UpgradeChecker.getInstance().getVersionStatus());
    }
}
