/*
 * Holds one feature of a Sentinel key as plain text, with every value null until set. The
 * constructor and setters are protected, and since the class is final only code in this package
 * fills an instance; other code only reads it through the public getters. No value is parsed here:
 * the expiry and seat checks parse the date and counts themselves and treat text that does not
 * parse as unknown.
 */
package jalvazo.com.license.sentinel;

/**
 * One feature of a Sentinel key, as read from the key's info (and the admin info for the login
 * count). Every value is the text the runtime gives, or null.
 */
public final class SentinelFeature {

    /**
     * Compared as text with the decimal form of a numeric feature id, so "2" matches feature 2L
     * but "02" would not.
     */
    private String featureId;

    private String featureName;

    private String concurrency;

    private String licenseType;

    private String expDate;

    /**
     * Text form of the current number of logins; the seat check counts a feature as full once this
     * is at least the concurrency.
     */
    private String loginCount;

    protected SentinelFeature() {
        this.featureId = null;
        this.featureName = null;
        this.concurrency = null;
        this.licenseType = null;
        this.expDate = null;
        this.loginCount = null;
    }

    public String getFeatureId() {
        return this.featureId;
    }

    protected void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public String getFeatureName() {
        return this.featureName;
    }

    protected void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    /**
     * The number of seats, e.g. "3"; null for an unlimited or unknown count.
     */
    public String getConcurrency() {
        return this.concurrency;
    }

    protected void setConcurrency(String concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * e.g. "perpetual", "expiration", "trial".
     */
    protected void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * The end date (see DomUtil.DATE_FORMAT), "uninitialized" for a trial not yet started, or null.
     */
    public String getExpDate() {
        return this.expDate;
    }

    protected void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getLoginCount() {
        return this.loginCount;
    }

    protected void setLoginCount(String loginCount) {
        this.loginCount = loginCount;
    }
}
