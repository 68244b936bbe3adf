package jalvazo.com.license.exabyte;

import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;

/**
 * The licensing on the Exabyte platform (-DexabyteLicense=true on its login hosts). Its licensing
 * service is not available here, so the license is never accepted.
 */
public final class ExabyteLicense extends License {

    public ExabyteLicense() {
        super();
    }

    @Override
    protected boolean decideAvailable() {
        return Environments.isLinux();
    }

    @Override
    protected LicenseAccepted decideAccepted() {
        System.out.println("[License] the Exabyte licensing service is not available.");
        return LicenseAccepted.NOT_ACCEPTED;
    }

    @Override
    protected boolean decideProMode() {
        return false;
    }

    @Override
    protected boolean decideWithJupyter() {
        return false;
    }

    @Override
    public void stop() {
        // no license is taken
    }

    @Override
    public void update() {
        // no license is taken
    }
}
