/*
 * Writes a license file with a SERVER line, a VENDOR line and three FEATURE lines, then checks the
 * fields the FlexNetLicenseFile singleton reads from it. The SERVER line gives the host name and
 * the COMPOSITE code. The FEATURE lines give the version, ending date, count and USER for each
 * product.
 */
package jalvazo.com.license.flexnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.env.Environments;
import jalvazo.com.license.License;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlexNetLicenseFileTest {

    @Test
    void licenseFileIsParsed(@TempDir Path dir) throws Exception {
        File file = dir.resolve("test.lic").toFile();
        // The trailing empty string makes the file end with a newline. The version "3.0", date
        // "31-dec-2030" and count "2" expected below come from the pro line, not the plain product
        // line, so the pro entry is the one reported when both are present.
        Files.writeString(file.toPath(), String.join("\n",
                "SERVER lichost COMPOSITE=ABCDEF012345",
                "VENDOR vendord",
                "FEATURE " + License.PRODUCT_NAME_NANOLABO_PRO + " vendord 3.0 31-dec-2030 2 USER=alice SIGN=\"00 11\"",
                "FEATURE " + License.PRODUCT_NAME_NANOLABO + " vendord 2.0 01-jan-2029 5 USER=bob",
                "FEATURE " + License.PRODUCT_NAME_JUPYTER + " vendord 3.0 30-jun-2030 1",
                ""));

        FlexNetLicenseFile licenseFile = FlexNetLicenseFile.getInstance();
        try {
            // The singleton is shared, so the finally block removes the license_path and
            // license_time_stamp properties. This keeps values from this file out of later code.
            licenseFile.setFile(file);
            assertEquals("lichost", licenseFile.getHostName());
            assertEquals("ABCDEF012345", licenseFile.getHostCode());
            assertTrue(licenseFile.isNanolaboPro());
            assertEquals("3.0", licenseFile.getVersion());
            assertEquals("31-dec-2030", licenseFile.getEndingDate());
            assertEquals("2", licenseFile.getCount());
            assertEquals("alice", licenseFile.getUserName());
            assertTrue(licenseFile.isWithJupyter());
            // The Jupyter FEATURE line has its own ending date and count.
            assertEquals("30-jun-2030", licenseFile.getEndingDateJupyter());
            assertEquals("1", licenseFile.getCountJupyter());
        } finally {
            Environments.getProp().removeProperty("license_path");
            Environments.getProp().removeProperty("license_time_stamp");
        }
    }
}
