/*
 * Base for licence back ends tied to an outside service. Availability is reported only on Linux,
 * but acceptance always fails with a console message that names the service, and professional mode
 * and Jupyter are always off.
 */
package jalvazo.com.license;

import jalvazo.com.env.Environments;

/**
 * A back end that licenses through an outside service (the craft installation, the Exabyte
 * platform). That service is not available here, so the license is never accepted.
 */
public abstract class ServiceLicense extends License {

    private final String serviceName;

    protected ServiceLicense(String serviceName) {
        super();

        this.serviceName = serviceName;
    }

    @Override
    protected final boolean decideAvailable() {
        // Depends on the platform alone; no file or service is checked.
        return Environments.isLinux();
    }

    @Override
    protected final LicenseAccepted decideAccepted() {
        // serviceName is used only in this message.
        System.out.println("[License] the " + this.serviceName + " licensing service is not available.");
        return LicenseAccepted.NOT_ACCEPTED;
    }

    @Override
    protected final boolean decideProMode() {
        return false;
    }

    @Override
    protected final boolean decideWithJupyter() {
        return false;
    }

    @Override
    public final void stop() {
        // no license is taken
    }

    @Override
    public final void update() {
        // no license is taken
    }
}
