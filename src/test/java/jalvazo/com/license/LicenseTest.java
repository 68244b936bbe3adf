/*
 * Resets the License singleton by reflection, along with SentinelMode and the craftLicense system
 * property, before and after every case. It then checks which subclass getInstance picks:
 * SentinelLicense when the mode is unset or ON, FlexNetLicense when it is OFF, and CraftLicense
 * when it is OFF and craftLicense is "true". Each back end, whether chosen or built directly, is
 * then checked to be available but to refuse acceptance on Linux.
 */
package jalvazo.com.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import jalvazo.com.env.Environments;
import jalvazo.com.license.craft.CraftLicense;
import jalvazo.com.license.exabyte.ExabyteLicense;
import jalvazo.com.license.flexnet.FlexNetLicense;
import jalvazo.com.license.sentinel.SentinelLicense;
import jalvazo.com.license.sentinel.SentinelLocalDate;
import jalvazo.com.license.sentinel.SentinelMode;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The back end License.getInstance() chooses, and that each back end refuses on this machine. The
 * choice is made once per run, so each case clears the chosen instance (the only way to choose
 * again in one JVM).
 */
class LicenseTest {

    @BeforeEach
    @AfterEach
    void clear() throws Exception {
        // The private static field "instance" is set to null so that the next getInstance call
        // chooses again.
        Field instance = License.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SentinelMode.set(null);
        System.clearProperty("craftLicense");
    }

    /**
     * Available on Linux, and decided NOT_ACCEPTED on the first query.
     */
    private static void assertRefused(License license) {
        // assumeTrue skips the checks on other systems instead of failing them.
        assumeTrue(Environments.isLinux());
        // hasAccepted is false before getAccepted and true after it, so the first query decides
        // the result and keeps it.
        assertFalse(license.hasAccepted());
        assertTrue(license.isAvailable());
        assertEquals(LicenseAccepted.NOT_ACCEPTED, license.getAccepted());
        assertTrue(license.hasAccepted());
        assertFalse(license.isAccepted());
        assertFalse(license.isProMode());
        assertFalse(license.isWithJupyter());
    }

    @Test
    void sentinelWhenModeUnsetOrOn() throws Exception {
        License license = License.getInstance();
        assertInstanceOf(SentinelLicense.class, license);
        assertTrue(license.withSentinel());
        assertRefused(license);
        // With no running key, there is no local date and no key id in the license file.
        assertNull(license.asSentinel().getRunningKey());
        assertNull(new SentinelLocalDate().readLocalDate());
        assertNull(LicenseFile.getInstance().getKeyId());

        // Clearing mid-test lets getInstance choose again under mode ON.
        this.clear();
        SentinelMode.set(SentinelMode.ON);
        assertInstanceOf(SentinelLicense.class, License.getInstance());
    }

    @Test
    void flexNetWhenModeOff() {
        SentinelMode.set(SentinelMode.OFF);
        License license = License.getInstance();
        assertInstanceOf(FlexNetLicense.class, license);
        assertTrue(license.withFlexNet());
        assertRefused(license);
    }

    @Test
    void craftWhenModeOffAndCraftProperty() throws Exception {
        System.setProperty("craftLicense", "true");
        // The craftLicense property alone still gives SentinelLicense: it only counts when the
        // mode is OFF.
        assertInstanceOf(SentinelLicense.class, License.getInstance());

        this.clear();
        // clear also removed the property, so it is set again.
        System.setProperty("craftLicense", "true");
        SentinelMode.set(SentinelMode.OFF);
        License license = License.getInstance();
        assertInstanceOf(CraftLicense.class, license);
        assertRefused(license);
    }

    @Test
    void exabyteRefuses() {
        // ExabyteLicense is built directly, because getInstance never returns it in these cases.
        assertRefused(new ExabyteLicense());
    }
}
