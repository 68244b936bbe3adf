/*
 * A service-based licence back end whose messages name the service "craft"; all its behaviour
 * comes from ServiceLicense.
 */
package jalvazo.com.license.craft;

import jalvazo.com.license.ServiceLicense;

/**
 * The licensing of the craft installation (-DcraftLicense=true).
 */
public final class CraftLicense extends ServiceLicense {

    public CraftLicense() {
        super("craft");
    }
}
