/*
 * Answers the license-data questions for a Sentinel license by reading the running key and its
 * features through the global License, looking them up afresh on every call. When the global
 * license is not a Sentinel one, or no key was chosen, every getter gives null or false. The file,
 * host code and user have no counterpart on a key and are always null; ending dates and counts
 * come from the base, Pro and Jupyter features' end date and concurrency.
 */
package jalvazo.com.license.sentinel;

import jalvazo.com.license.License;
import jalvazo.com.license.LicenseFile;

import java.io.File;

/**
 * The license data of the running Sentinel key. A key holds the license, so there is no file, host
 * code or user; every value is null while no key runs.
 */
public final class SentinelLicenseFile implements LicenseFile {

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static SentinelLicenseFile instance = null;

    public static SentinelLicenseFile getInstance() {
        if (instance == null) {
            instance = new SentinelLicenseFile();
        }
        return instance;
    }

    private SentinelLicenseFile() {
    }

    /**
     * Fetched on each call, so the answers follow whichever key the license holds now.
     */
    private SentinelKey getKey() {
        SentinelLicense license = License.getInstance().asSentinel();
        return license == null ? null : license.getRunningKey();
    }

    private SentinelFeature getFeature(long featureId) {
        SentinelLicense license = License.getInstance().asSentinel();
        return license == null ? null : license.getRunningFeature(featureId);
    }

    private String getEndingDate(long featureId) {
        SentinelFeature feature = this.getFeature(featureId);
        return feature == null ? null : feature.getExpDate();
    }

    /**
     * The count is the feature's concurrency text; null stands for unlimited or unknown.
     */
    private String getCount(long featureId) {
        SentinelFeature feature = this.getFeature(featureId);
        return feature == null ? null : feature.getConcurrency();
    }

    @Override
    public File getFile() {
        return null;
    }

    /**
     * The host of the license manager that serves the key.
     */
    @Override
    public String getHostName() {
        SentinelKey key = this.getKey();
        return key == null ? null : key.getHostName();
    }

    @Override
    public String getHostCode() {
        return null;
    }

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public String getKeyId() {
        SentinelKey key = this.getKey();
        return key == null ? null : key.getHaspId();
    }

    @Override
    public String getEndingDate() {
        return this.getEndingDate(SentinelLicense.FEATURE_NANOLABO_BASE);
    }

    public String getEndingDatePro() {
        return this.getEndingDate(SentinelLicense.FEATURE_PRO);
    }

    @Override
    public String getEndingDateJupyter() {
        return this.getEndingDate(SentinelLicense.FEATURE_JUPYTER);
    }

    @Override
    public String getCount() {
        return this.getCount(SentinelLicense.FEATURE_NANOLABO_BASE);
    }

    public String getCountPro() {
        return this.getCount(SentinelLicense.FEATURE_PRO);
    }

    @Override
    public String getCountJupyter() {
        return this.getCount(SentinelLicense.FEATURE_JUPYTER);
    }

    @Override
    public String getVersion() {
        SentinelKey key = this.getKey();
        return key == null ? null : key.getVersion();
    }

    /**
     * True when the key lists the Pro feature, even if its login failed;
     * SentinelLicense.decideProMode looks at the open session instead.
     */
    @Override
    public boolean isNanolaboPro() {
        return this.getFeature(SentinelLicense.FEATURE_PRO) != null;
    }

    @Override
    public boolean isWithJupyter() {
        return this.getFeature(SentinelLicense.FEATURE_JUPYTER) != null;
    }
}
