// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.tls.CertVerificationError;

import java.util.List;

/**
 * Asked when a server certificate fails the default checks.
 */
@FunctionalInterface
public interface VerifyCertificateCallback {

    Response on(Params params);

    interface Params {

        List<CertVerificationError> verificationErrors();
    }

    final class Response {

        private static final Response DEFAULT_ACTION = new Response();
        private static final Response VALID = new Response();

        private Response() {
        }

        /**
         * Keeps the default decision: the certificate is refused.
         */
        public static Response defaultAction() {
            return DEFAULT_ACTION;
        }

        /**
         * Accepts the certificate.
         */
        public static Response valid() {
            return VALID;
        }
    }
}
