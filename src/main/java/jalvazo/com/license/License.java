/*
 * Picks one licensing backend per process and works out the license state lazily, once.
 * getInstance chooses Exabyte, Sentinel, Craft or FlexNet in that priority order, from system
 * properties, the Sentinel mode and the host name. Subclasses supply the decide checks, and every
 * public query except hasAccepted goes through start. start runs the checks in order, registers
 * stop with Life, then notifies the Licensed listeners. Listeners must be added before the first
 * query to be notified.
 */
package jalvazo.com.license;

import jalvazo.com.license.craft.CraftLicense;
import jalvazo.com.license.exabyte.ExabyteLicense;
import jalvazo.com.license.flexnet.FlexNetLicense;
import jalvazo.com.license.sentinel.SentinelLicense;
import jalvazo.com.license.sentinel.SentinelMode;
import jalvazo.com.life.Life;

import java.util.ArrayList;
import java.util.List;

public abstract class License {

    public static final String LICENSE_FILE_NAME = "nanolabo.lic";
    public static final String PRODUCT_NAME_NANOLABO = "nanolabo";
    public static final String PRODUCT_NAME_NANOLABO_PRO = "nanopro";
    public static final String PRODUCT_NAME_JUPYTER = "nanojupyter";

    private static final String PROP_EXABYTE_LICENSE = "exabyteLicense";
    private static final String PROP_CRAFT_LICENSE = "craftLicense";

    /**
     * Never replaced once set, so the properties present at the first call fix the backend.
     */
    private static License instance = null;

    /**
     * Set before the checks run, so a query made from inside a check returns the defaults instead
     * of re-running start.
     */
    private boolean started = false;
    private boolean available = false;
    private LicenseAccepted accepted = null;
    private boolean proMode = false;
    private boolean withJupyter = false;

    private List<Licensed> licenseds = null;

    public native int riLXiASUzf();

    public native int wYiujwbS2e(String productName, String productVersion, int isClientServer);

    public native int EUctBnZtLZ();

    public native int sYkN8EhGc3(String productName);

    public native int gZVQzTGHBP();

    public static License getInstance() {
        if (instance == null) {

            if (checkExabyteMode()) {
                instance = new ExabyteLicense();

            } else if (License.getSentinelMode() != SentinelMode.OFF) {
                instance = new SentinelLicense();

            } else if (checkCraftMode()) {
                instance = new CraftLicense();

            } else {
                instance = new FlexNetLicense();
            }
        }

        return instance;
    }

    /**
     * True only when the property parses to true and the host name starts with "login" and carries
     * the suffix tested below. A true property on any other host falls through to the next
     * backend.
     */
    private static boolean checkExabyteMode() {
        boolean mode = false;
        String strExabyte = System.getProperty(PROP_EXABYTE_LICENSE, null);

        if (strExabyte != null && !strExabyte.isEmpty()) {
            mode = Boolean.parseBoolean(strExabyte);
        }

        if (!mode) {
            return false;
        }

        String hostName = HostData.getInstance().getName();

        if (hostName == null || hostName.isEmpty()) {
            return false;

        } else {
            if (hostName.startsWith("login") && hostName.endsWith(".exabyte.io")) {
                return true;

            } else {
                return false;
            }
        }
    }

    /**
     * Boolean.parseBoolean accepts only "true", in any case; any other text, e.g. "yes", leaves
     * Craft mode off.
     */
    private static boolean checkCraftMode() {
        boolean mode = false;
        String strCraft = System.getProperty(PROP_CRAFT_LICENSE, null);

        if (strCraft != null && !strCraft.isEmpty()) {
            mode = Boolean.parseBoolean(strCraft);
        }

        return mode;
    }

    public static SentinelMode getSentinelMode() {
        return SentinelMode.get();
    }

    public static void setSentinelMode(SentinelMode sentinelMode) {
        SentinelMode.set(sentinelMode);
    }

    protected License() {
    }

    public final boolean isAvailable() {
        this.start();
        return this.available;
    }

    /**
     * Counts every value except NOT_ACCEPTED, including the ACCEPTED_BUT variants.
     */
    public final boolean isAccepted() {
        LicenseAccepted accepted = this.getAccepted();
        return accepted != null && accepted != LicenseAccepted.NOT_ACCEPTED;
    }

    /**
     * Does not call start, so it stays false until a query has run the checks; after that,
     * accepted is never null.
     */
    public final boolean hasAccepted() {
        return this.accepted != null;
    }

    public final LicenseAccepted getAccepted() {
        this.start();
        return this.accepted;
    }

    public final boolean isProMode() {
        this.start();
        return this.proMode;
    }

    public final boolean isWithJupyter() {
        this.start();
        return this.withJupyter;
    }

    /**
     * Duplicates are kept and each is notified once; a listener added after start has run is never
     * called.
     */
    public final void addOnLicensed(Licensed licensed) {
        if (licensed == null) {
            return;
        }

        if (this.licenseds == null) {
            this.licenseds = new ArrayList<>();
        }

        this.licenseds.add(licensed);
    }

    public final void removeOnLicensed(Licensed licensed) {
        if (licensed == null) {
            return;
        }

        if (this.licenseds == null || this.licenseds.isEmpty()) {
            return;
        }

        this.licenseds.remove(licensed);
    }

    /**
     * Availability gates acceptance, and both gate pro mode and Jupyter. A null from
     * decideAccepted becomes NOT_ACCEPTED. For example, an unavailable platform yields
     * NOT_ACCEPTED with proMode and withJupyter false, and no other decide method is called.
     */
    private void start() {
        if (this.started) {
            return;
        }

        this.started = true;

        this.available = this.decideAvailable();
        if (this.available) {
            System.out.println("[License] the license type is available on this platform.");
        } else {
            System.out.println("[License] the license type is NOT available on this platform.");
        }

        this.accepted = null;
        if (this.available) {
            this.accepted = this.decideAccepted();
        }
        if (this.accepted == null) {
            this.accepted = LicenseAccepted.NOT_ACCEPTED;
        }
        if (this.accepted != LicenseAccepted.NOT_ACCEPTED) {
            System.out.println("[License] the license file is accepted.");
        } else {
            System.out.println("[License] the license file is NOT accepted.");
        }

        this.proMode = false;
        if (this.available && this.accepted != LicenseAccepted.NOT_ACCEPTED) {
            this.proMode = this.decideProMode();
        }
        if (this.proMode) {
            System.out.println("[License] this is NanoLabo Pro.");
        } else {
            System.out.println("[License] this is NOT NanoLabo Pro.");
        }

        this.withJupyter = false;
        if (this.available && this.accepted != LicenseAccepted.NOT_ACCEPTED) {
            this.withJupyter = this.decideWithJupyter();
        }
        if (this.withJupyter) {
            System.out.println("[License] Jupyter Interface is available.");
        } else {
            System.out.println("[License] Jupyter Interface is NOT available.");
        }

        // stop is registered only after a run that is both available and accepted.
        if (this.available && this.accepted != LicenseAccepted.NOT_ACCEPTED) {
            Life.getInstance().addOnDead(() -> {
                this.stop();
            });
        }

        if (!this.available || this.accepted == LicenseAccepted.NOT_ACCEPTED || this.licenseds == null) {
            return;
        }

        for (Licensed licensed : this.licenseds) {
            if (licensed != null) {
                licensed.onLicensed(this);
            }
        }
    }

    public abstract void stop();

    public abstract void update();

    protected abstract boolean decideAvailable();

    protected abstract LicenseAccepted decideAccepted();

    protected abstract boolean decideProMode();

    protected abstract boolean decideWithJupyter();

    /**
     * These type tests report which backend getInstance chose.
     */
    public final boolean withFlexNet() {
        return this instanceof FlexNetLicense;
    }

    public final boolean withSentinel() {
        return this instanceof SentinelLicense;
    }

    public final SentinelLicense asSentinel() {
        if (this instanceof SentinelLicense) {
            return (SentinelLicense) this;
        }

        return null;
    }

    public final boolean onExabytePlatform() {
        return this instanceof ExabyteLicense;
    }

    public final boolean isCraftLicensing() {
        return this instanceof CraftLicense;
    }
}
