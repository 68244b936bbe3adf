package jalvazo.com.jxbrowser;

/**
 * Asked by JxBrowserDriver when the certificate of a page has real errors.
 */
@FunctionalInterface
public interface CertificateErrored {

    /**
     * Returns true to accept the certificate and open the page anyway. It may be called on any
     * thread.
     */
    public boolean onCertificateErrored();
}
