/*
 * Read-only view of license file fields. getInstance picks the Sentinel reader when License chose
 * Sentinel, otherwise the FlexNet reader, which also covers the Exabyte and Craft backends.
 * Calling it therefore fixes License's backend choice.
 */
package jalvazo.com.license;

import jalvazo.com.license.flexnet.FlexNetLicenseFile;
import jalvazo.com.license.sentinel.SentinelLicenseFile;

import java.io.File;

public interface LicenseFile {

    public static LicenseFile getInstance() {
        if (License.getInstance().withSentinel()) {
            return SentinelLicenseFile.getInstance();
        } else {
            return FlexNetLicenseFile.getInstance();
        }
    }

    public File getFile();

    public String getHostName();

    public String getHostCode();

    public String getUserName();

    public String getKeyId();

    public String getEndingDate();

    public String getEndingDateJupyter();

    public String getCount();

    public String getCountJupyter();

    public String getVersion();

    public boolean isNanolaboPro();

    public boolean isWithJupyter();
}
