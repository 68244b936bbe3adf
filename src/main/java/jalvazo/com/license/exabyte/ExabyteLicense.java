/*
 * A service-based licence back end whose messages name its platform service; every decision is
 * inherited from ServiceLicense, so it never accepts.
 */
package jalvazo.com.license.exabyte;

import jalvazo.com.license.ServiceLicense;

/**
 * The licensing on the Exabyte platform (-DexabyteLicense=true on its login hosts).
 */
public final class ExabyteLicense extends ServiceLicense {

    public ExabyteLicense() {
        super("Exabyte");
    }
}
