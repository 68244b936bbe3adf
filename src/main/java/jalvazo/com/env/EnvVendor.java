/*
 * Fixed vendor data: a contact mail address, and whether the vendor's DFT program is offered,
 * which depends on the platform alone.
 */
package jalvazo.com.env;

/**
 * Data of the program's vendor. The mail address is a placeholder.
 */
public final class EnvVendor {

    EnvVendor() {
    }

    public String getOfficialMail() {
        return "support@vendor.example";
    }

    /**
     * The vendor's DFT program is offered off macOS only, like its path setting.
     */
    public boolean useAdvancePHASE() {
        return !Environments.isMac();
    }
}
