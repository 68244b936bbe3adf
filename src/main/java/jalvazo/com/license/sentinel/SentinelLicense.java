/*
 * Decides whether a Sentinel key licenses the program and keeps its feature sessions open.
 * decideAccepted takes the key from the key manager, logs in to the base feature and, only when
 * that works, to the Pro and Jupyter features the key lists. It then reports the failed features
 * to the expired and excess callbacks, judged from the key's feature data. The three Hasp fields
 * are the shared state: decideProMode and decideWithJupyter read them, and update checks the base
 * session and calls stop, which logs out and clears them.
 */
package jalvazo.com.license.sentinel;

import Aladdin.Hasp;

import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Licensing through a Sentinel key: the key chosen by the key manager is logged in for the base
 * feature and, when that succeeds, for the Pro and Jupyter features. The sessions stay open until
 * stop().
 */
public final class SentinelLicense extends License implements VendorCode {

    /**
     * The vendor's licence portal (EMS).
     */
    public static final String EMS_URL = "https://ems.vendor.example";

    /**
     * Feature ids on the key; getRunningFeature matches them by their decimal text, so 1L matches
     * the feature "1".
     */
    public static final long FEATURE_NANOLABO_BASE = 1L;

    static final long FEATURE_PRO = 2L;

    static final long FEATURE_JUPYTER = 3L;

    /**
     * Asks the session info for the feature id only; isAlive checks just that some info comes back
     * without an error, not what it says.
     */
    private static final String SESSION_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
            + "<haspformat root=\"hasp_info\">" + "    <feature>" + "        <attribute name=\"id\" />"
            + "    </feature>" + "</haspformat>";

    /**
     * Receives one flag for each of the base, Pro and Jupyter features.
     */
    @FunctionalInterface
    public interface FeatureFlags {

        public void onFeatures(boolean base, boolean pro, boolean jupyter);
    }

    private SentinelKeyManager keyManager;

    private SentinelKey runningKey;

    /**
     * One open session per feature; null means not logged in, which decideProMode,
     * decideWithJupyter and isKeyRunning all read as off.
     */
    private Hasp baseHasp;
    private Hasp proHasp;
    private Hasp jupyterHasp;

    private FeatureFlags onLicenseExpired;
    private FeatureFlags onLicenseExcess;

    public SentinelLicense() {
        super();

        this.keyManager = new SentinelKeyManager();
        this.runningKey = null;
        this.baseHasp = null;
        this.proHasp = null;
        this.jupyterHasp = null;
        this.onLicenseExpired = null;
        this.onLicenseExcess = null;
    }

    public SentinelKeyManager getKeyManager() {
        return this.keyManager;
    }

    /**
     * The key chosen when the license was decided, logged in or not; null before that or when no key
     * was chosen.
     */
    public SentinelKey getRunningKey() {
        return this.runningKey;
    }

    /**
     * True while the session of the base feature is still open on the key.
     */
    public synchronized boolean isKeyRunning() {
        return this.isAlive(this.baseHasp);
    }

    /**
     * Called with the features whose login failed because they have expired.
     */
    public void setOnLicenseExpired(FeatureFlags onLicenseExpired) {
        this.onLicenseExpired = onLicenseExpired;
    }

    /**
     * Called with the features whose login failed because their login count reached the
     * concurrency.
     */
    public void setOnLicenseExcess(FeatureFlags onLicenseExcess) {
        this.onLicenseExcess = onLicenseExcess;
    }

    /**
     * Logs in to a feature of the running key. Returns null when no key runs or the login fails;
     * otherwise the caller logs out with logout(Hasp).
     */
    public Hasp login(long featureId) {
        if (this.runningKey == null) {
            return null;
        }

        // The scope names the running key's id, so the login is bound to that key.
        String scope = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<haspscope>" + "<hasp id=\""
                + this.runningKey.getHaspId() + "\" />" + "</haspscope>";

        // Any Throwable, Errors included, is logged and ends in null just like a refused login.
        try {
            Hasp hasp = new Hasp(featureId);
            if (hasp.login(scope, CODE)) {
                return hasp;
            }

            System.out.println("[License] login to feature " + featureId + " failed. HaspStatus code is "
                    + hasp.getLastError());

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public void logout(Hasp hasp) {
        if (hasp == null) {
            return;
        }

        try {
            hasp.logout();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean decideAvailable() {
        return Environments.isWindows() || Environments.isLinux() || Environments.isMac();
    }

    @Override
    protected LicenseAccepted decideAccepted() {
        // The chosen key is kept even when every login fails, so getRunningKey still names it.
        this.runningKey = this.keyManager.getSentinelKey();
        if (this.runningKey == null) {
            System.out.println("[License] no Sentinel key is found or chosen.");
            return LicenseAccepted.NOT_ACCEPTED;
        }

        // Pro and Jupyter are tried only after base succeeds and only when the key lists them;
        // otherwise their sessions stay null.
        this.baseHasp = this.login(FEATURE_NANOLABO_BASE);
        if (this.baseHasp != null) {
            if (this.getRunningFeature(FEATURE_PRO) != null) {
                this.proHasp = this.login(FEATURE_PRO);
            }
            if (this.getRunningFeature(FEATURE_JUPYTER) != null) {
                this.jupyterHasp = this.login(FEATURE_JUPYTER);
            }
        }

        // True marks every feature left without a session. Example: base logs in, Pro login fails
        // and the key has no Jupyter feature, giving (false, true, true); the checks then tell why
        // Pro failed, while Jupyter, having no feature data, yields false in both.
        this.notifyFailures(this.baseHasp == null, this.proHasp == null, this.jupyterHasp == null);

        // Acceptance depends on the base session alone; Pro and Jupyter only change the modes.
        return this.baseHasp != null ? LicenseAccepted.ACCEPTED : LicenseAccepted.NOT_ACCEPTED;
    }

    @Override
    protected boolean decideProMode() {
        return this.proHasp != null;
    }

    @Override
    protected boolean decideWithJupyter() {
        return this.jupyterHasp != null;
    }

    @Override
    public synchronized void stop() {
        // Logs out in the reverse order of login; clearing the fields afterwards makes
        // isKeyRunning false and a later update or stop do nothing more.
        this.logout(this.jupyterHasp);
        this.logout(this.proHasp);
        this.logout(this.baseHasp);
        this.jupyterHasp = null;
        this.proHasp = null;
        this.baseHasp = null;
    }

    /**
     * The key check: when the key has closed the session of the base feature (key removed, feature
     * expired, ...), every session is dropped, so isKeyRunning() stays false. Safe on any thread.
     */
    @Override
    public synchronized void update() {
        // Checks only while a base session exists, so before login or after stop nothing happens;
        // stop runs on the lock already held here.
        if (this.baseHasp != null && !this.isAlive(this.baseHasp)) {
            System.out.println("[License] the session of the Sentinel key has been closed.");
            this.stop();
        }
    }

    private boolean isAlive(Hasp hasp) {
        if (hasp == null) {
            return false;
        }

        try {
            String info = hasp.getSessionInfo(SESSION_FORMAT);
            return info != null && hasp.getLastError() == 0;

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The running key's feature of the id, or null.
     */
    SentinelFeature getRunningFeature(long featureId) {
        // A linear scan of the key's feature list, skipping null entries; null when no key runs,
        // the key has no list or no feature matches.
        SentinelFeature[] features = this.runningKey == null ? null : this.runningKey.getFeatures();
        if (features == null) {
            return null;
        }

        for (SentinelFeature feature : features) {
            if (feature != null && String.valueOf(featureId).equals(feature.getFeatureId())) {
                return feature;
            }
        }

        return null;
    }

    /**
     * Tells, from the running key's feature data, which of the failed features have expired and
     * which have no seat left.
     */
    private void notifyFailures(boolean base, boolean pro, boolean jupyter) {
        // Each flag is ANDed with the failure flag, so a feature that logged in is never reported.
        if (this.onLicenseExpired != null) {
            this.onLicenseExpired.onFeatures(base && this.isExpired(FEATURE_NANOLABO_BASE),
                    pro && this.isExpired(FEATURE_PRO), jupyter && this.isExpired(FEATURE_JUPYTER));
        }

        if (this.onLicenseExcess != null) {
            this.onLicenseExcess.onFeatures(base && this.isExcess(FEATURE_NANOLABO_BASE),
                    pro && this.isExcess(FEATURE_PRO), jupyter && this.isExcess(FEATURE_JUPYTER));
        }
    }

    private boolean isExpired(long featureId) {
        SentinelFeature feature = this.getRunningFeature(featureId);
        try {
            // Expired means an end date before today's UTC date; a feature ending today is still
            // valid. A missing feature, a null date or "uninitialized" fails inside the try and
            // gives false.
            LocalDate expDate = LocalDate.parse(feature.getExpDate(), DomUtil.DATE_FORMAT);
            return expDate.isBefore(LocalDate.now(ZoneOffset.UTC));

        } catch (Exception e) {
            // no feature, no end date, or a trial not yet started
            return false;
        }
    }

    private boolean isExcess(long featureId) {
        SentinelFeature feature = this.getRunningFeature(featureId);
        try {
            // Example: login count "3" with concurrency "3" is excess, "2" with "3" is not. A null
            // feature, a null concurrency for an unlimited feature or other non-numeric text gives
            // false.
            return Integer.parseInt(feature.getLoginCount()) >= Integer.parseInt(feature.getConcurrency());

        } catch (Exception e) {
            // no feature, or no count or concurrency
            return false;
        }
    }
}
