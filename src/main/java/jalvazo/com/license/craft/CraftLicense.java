package jalvazo.com.license.craft;

import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;

/**
 * The licensing of the craft installation (-DcraftLicense=true). Its licensing service is not
 * available here, so the license is never accepted.
 */
public final class CraftLicense extends License {

    public CraftLicense() {
        super();
    }

    @Override
    protected boolean decideAvailable() {
        return Environments.isLinux();
    }

    @Override
    protected LicenseAccepted decideAccepted() {
        System.out.println("[License] the craft licensing service is not available.");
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
