// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net.tls;

public enum CertVerificationStatus {
    AUTHORITY_INVALID,
    DATE_INVALID,
    IS_EV,
    REV_CHECKING_ENABLED,
    SHA1_SIGNATURE_PRESENT;
}
