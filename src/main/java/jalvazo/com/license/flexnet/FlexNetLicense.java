/*
 * Implements the License hooks with a native FlexNet library. decideAvailable picks a
 * platform-specific library path under exec.WIN or exec.LINUX. decideAccepted loads that library
 * and calls initialize, which on Linux first has FlexNetLinux start the license server. It then
 * checks out the nanolabo or nanopro product, and also nanojupyter when the license file allows
 * it. proLicenseFile and acceptedJupyter are set during that checkout and read later by
 * decideProMode, decideWithJupyter and stop, so their answers reflect a checkout only after
 * decideAccepted has run.
 */
package jalvazo.com.license.flexnet;

import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;
import jalvazo.com.license.LicenseFile;

import java.io.File;

public final class FlexNetLicense extends License {

    private String libPath;

    private boolean proLicenseFile;
    private boolean acceptedJupyter;

    public FlexNetLicense() {
        super();

        this.libPath = null;
        this.proLicenseFile = false;
        this.acceptedJupyter = false;
    }

    @Override
    protected boolean decideAvailable() {
        boolean available = false;

        if (Environments.isWindows()) {
            available = true;

            // Relative paths resolve against the working directory; the absolute path is kept
            // because System.load accepts only absolute paths.
            File execDir = new File("exec.WIN");
            File flexDir = new File(execDir, "flex");
            this.libPath = (new File(flexDir, "flex.dll")).getAbsolutePath();

        } else if (Environments.isLinux()) {
            available = true;

            File execDir = new File("exec.LINUX");
            File flexDir = new File(execDir, "flex");
            this.libPath = (new File(flexDir, "libflex.so")).getAbsolutePath();

        } else {
            available = false;
            this.libPath = null;
        }

        return available;
    }

    @Override
    protected LicenseAccepted decideAccepted() {
        // Stays null rather than NOT_ACCEPTED when libPath is null, empty or not a regular file,
        // as on an unsupported OS; only a thrown error, including a failed load, maps to
        // NOT_ACCEPTED.
        LicenseAccepted accepted = null;

        try {
            if (this.libPath != null && !this.libPath.isEmpty() && (new File(this.libPath)).isFile()) {
                System.load(this.libPath);
                accepted = this.initialize();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            accepted = LicenseAccepted.NOT_ACCEPTED;
        }

        return accepted;
    }

    @Override
    protected boolean decideProMode() {
        return this.proLicenseFile;
    }

    @Override
    protected boolean decideWithJupyter() {
        return this.acceptedJupyter;
    }

    private LicenseAccepted initialize() {
        // On Linux a server must be running before any checkout; if FlexNetLinux cannot start or
        // find one, no product is requested.
        if (Environments.isLinux()) {
            boolean status = FlexNetLinux.getInstance().startServer();
            if (!status) {
                return LicenseAccepted.NOT_ACCEPTED;
            }
        }

        // Pro status comes from the license file, and it decides which product name is requested
        // here and released again in stop.
        this.proLicenseFile = LicenseFile.getInstance().isNanolaboPro();

        String product = null;
        if (!this.proLicenseFile) {
            product = "nanolabo";
        } else {
            product = "nanopro";
        }

        LicenseAccepted accepted = null;
        boolean acceptedNanoLabo = false;

        acceptedNanoLabo = this.initLicense(product, false);
        if (acceptedNanoLabo) {
            // A granted checkout is reported as ACCEPTED_BUT_OLD_TYPE, the only accepted value
            // this method returns.
            accepted = LicenseAccepted.ACCEPTED_BUT_OLD_TYPE;
        } else {
            accepted = LicenseAccepted.NOT_ACCEPTED;
        }

        // Jupyter is requested only after the main product was granted and the file lists it;
        // acceptedJupyter stays false otherwise, which also tells stop not to release it.
        if (acceptedNanoLabo && LicenseFile.getInstance().isWithJupyter()) {
            this.acceptedJupyter = this.initLicense("nanojupyter", false);
        } else {
            this.acceptedJupyter = false;
        }

        return accepted;
    }

    @Override
    public void stop() {
        try {
            String product = null;
            if (!this.proLicenseFile) {
                product = "nanolabo";
            } else {
                product = "nanopro";
            }

            // The product name is rebuilt from proLicenseFile so it matches the one initialize
            // checked out.
            this.releaseLicense(product);

            if (this.acceptedJupyter) {
                this.releaseLicense("nanojupyter");
            }

            this.cleanupLicense();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean initLicense(String product, boolean withVersion) {
        // With withVersion false the trimmed string is "0.000000", and with true it is "3.000000";
        // both calls in this class pass false.
        String version = String.format("%10.6f", withVersion ? 3.0 : 0.0);
        version = version.trim();

        super.riLXiASUzf();

        // 0 <= key < 25197
        int key = (int) Math.floor(Math.random() * 25197);

        // The request passes a fresh random key and counts as granted only if the returned int,
        // raised to 271 modulo 25199 by power, equals that key.
        if (this.power(super.wYiujwbS2e(product, version, key), 271, 25199) == key) {
            return true;
        } else {
            return false;
        }
    }

    private void releaseLicense(String product) {
        super.sYkN8EhGc3(product);
    }

    private void cleanupLicense() {
        super.gZVQzTGHBP();
    }

    @Override
    public void update() {
        super.EUctBnZtLZ();
    }

    /**
     * Square-and-multiply: the lowest exponent bit seeds currentValue, and each later shift
     * squares currentMod and multiplies it in when the bit is set. For example, power(3, 5, 7)
     * with 5 = binary 101 starts at 3, squares to 2 (bit 0) and then to 4 (bit 1), and gives 3*4%7
     * = 5, which matches 243 mod 7. With modulus 25199 each product stays below 25199*25199, about
     * 6.35e8, so it fits in an int.
     */
    private int power(int base, int exponent, int modulus) {
        if (base == 0 || modulus == 0) {
            return 0;
        }

        if (exponent == 0) {
            return 1 % modulus;
        }

        int currentMod = base % modulus;
        int currentValue = ((exponent & 1) > 0) ? currentMod : 1;

        exponent >>>= 1;
        while (exponent > 0) {
            currentMod = currentMod * currentMod % modulus;
            if ((exponent & 1) > 0) {
                currentValue = currentValue * currentMod % modulus;
            }

            exponent >>>= 1;
        }

        return currentValue;
    }
}
