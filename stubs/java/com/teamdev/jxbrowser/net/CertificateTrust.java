// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.tls.CertVerificationError;
import com.teamdev.jxbrowser.net.tls.CertVerificationStatus;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * WebView connects with the JVM's default TLS context, so this trust manager is made its default:
 * a server certificate that the JVM's own checks refuse goes to the VerifyCertificateCallback of
 * the current network, and is accepted (for the rest of the run) only when that answers valid().
 */
final class CertificateTrust extends X509ExtendedTrustManager {

    private static CertificateTrust instance = null;

    private final X509ExtendedTrustManager defaultTrust;
    private final Set<X509Certificate> acceptedCertificates = ConcurrentHashMap.newKeySet();
    private volatile Network network = null;

    private CertificateTrust(X509ExtendedTrustManager defaultTrust) {
        this.defaultTrust = defaultTrust;
    }

    static synchronized void use(Network network) {
        if (instance == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509ExtendedTrustManager) {
                        instance = new CertificateTrust((X509ExtendedTrustManager) trustManager);
                        break;
                    }
                }
                if (instance == null) {
                    return;
                }

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { instance }, null);
                // Making this the JVM's default TLS context puts every connection that uses the
                // default context through this check, not only the browser's. JxBrowser checks
                // certificates inside its own Chromium engine.
                SSLContext.setDefault(context);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                instance = null;
                return;
            }
        }

        instance.network = network;
    }

    private void askOrThrow(X509Certificate[] chain, CertificateException exception) throws CertificateException {
        X509Certificate certificate = chain == null || chain.length < 1 ? null : chain[0];
        if (certificate != null && this.acceptedCertificates.contains(certificate)) {
            return;
        }

        // This stub reports only AUTHORITY_INVALID or DATE_INVALID, as a single error for each
        // failure. JxBrowser reports the statuses that its Chromium verification found.
        CertVerificationStatus status = CertVerificationStatus.AUTHORITY_INVALID;
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateExpiredException || cause instanceof CertificateNotYetValidException) {
                status = CertVerificationStatus.DATE_INVALID;
            }
        }

        List<CertVerificationError> errors = List.of(new CertVerificationError(status));
        Network network = this.network;
        VerifyCertificateCallback callback = network == null ? null : network.get(VerifyCertificateCallback.class);
        if (certificate != null && callback != null
                && callback.on(() -> errors) == VerifyCertificateCallback.Response.valid()) {
            this.acceptedCertificates.add(certificate);
            return;
        }

        throw exception;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            this.defaultTrust.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            this.askOrThrow(chain, e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        try {
            this.defaultTrust.checkServerTrusted(chain, authType, socket);
        } catch (CertificateException e) {
            this.askOrThrow(chain, e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        try {
            this.defaultTrust.checkServerTrusted(chain, authType, engine);
        } catch (CertificateException e) {
            this.askOrThrow(chain, e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.defaultTrust.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        this.defaultTrust.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        this.defaultTrust.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.defaultTrust.getAcceptedIssuers();
    }
}
