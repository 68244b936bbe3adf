/*
 * Holds the vendor code text as a single shared constant.
 */
package jalvazo.com.license.sentinel;

public interface VendorCode {

    public static final String CODE = "YOUR_VENDOR_CODE";

}
