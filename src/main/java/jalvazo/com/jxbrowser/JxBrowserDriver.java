/*
 * Creates and keeps one JxBrowser Engine per driver and hands out Browser instances from it. Both
 * the constructor and getEngine run initializeJxBrowserDriver under the original locale. That
 * method first tries an engine with a user data directory and falls back to one without it. It
 * then hooks engine closing onto Life's dead event, applies the static proxy settings, and
 * installs proxy-authentication and certificate callbacks. newBrowser rebuilds the engine when a
 * browser cannot be made.
 */
package jalvazo.com.jxbrowser;

import jalvazo.com.env.Environments;
import jalvazo.com.life.Life;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException;
import com.teamdev.jxbrowser.net.Host;
import com.teamdev.jxbrowser.net.HostPort;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.Port;
import com.teamdev.jxbrowser.net.callback.AuthenticateCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.proxy.CustomProxyConfig;
import com.teamdev.jxbrowser.net.proxy.DirectProxyConfig;
import com.teamdev.jxbrowser.net.proxy.Proxy;
import com.teamdev.jxbrowser.net.proxy.UrlProxyConfig;
import com.teamdev.jxbrowser.net.tls.CertVerificationError;
import com.teamdev.jxbrowser.net.tls.CertVerificationStatus;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public final class JxBrowserDriver {

    private static final String PROP_LIC_KEY = "jxbrowser_license_key";
    private static final String PROP_HW_ACC = "jxbrowser_hardware_accelerated";

    /**
     * Statuses treated as informational: if every verification error has one of these, the
     * certificate callback gives the default response without asking the handler.
     */
    private static final List<CertVerificationStatus> NON_ERROR_STATUS = List.of(CertVerificationStatus.IS_EV,
            CertVerificationStatus.REV_CHECKING_ENABLED, CertVerificationStatus.SHA1_SIGNATURE_PRESENT);

    /**
     * Read once when the class loads; without the property, the literal default string is what
     * reaches the engine builder.
     */
    private static final String LICENSE_KEY = Environments.getProp().getProperty(PROP_LIC_KEY,
            "YOUR_JXBROWSER_LICENSE_KEY");

    /**
     * newBrowser makes at most two attempts and sleeps 200 ms between them, not after the last
     * one.
     */
    private static final int NUM_TRY_NEW_BROWSER = 2;
    private static final long TIME_TRY_NEW_BROWSER = 200L;

    /**
     * Proxy settings are static so they outlive engine re-creation; updateProxy reads them again
     * on every initialization.
     */
    private static String proxyRules = null;
    private static String proxyExceptions = Environments.getProp().getProperty("jxbrowser_proxy_exceptions", "");
    private static String pacUrl = null;
    /**
     * Accessed only through the synchronized setter and getter, so the certificate callback sees
     * the latest handler.
     */
    private static CertificateErrored certificateErrored = null;

    /**
     * Kept even when its engine failed to start; getEngine retries initialization later.
     */
    private static JxBrowserDriver instance = null;

    private Engine engine = null;

    public static boolean isHardwareAccelerated() {
        return Environments.getProp().getBoolProperty(PROP_HW_ACC, false);
    }

    public static void setHardwareAccelerated(boolean hardwareAccelerated) {
        Environments.getProp().setProperty(PROP_HW_ACC, hardwareAccelerated);
    }

    /**
     * Builds the rule as host or host:port, e.g. "proxy" and "8080" give "proxy:8080"; an empty
     * host clears the rule whatever the port. Changes reach a running instance at once, and
     * failures there are only printed.
     */
    public static void setProxy(String host, String port, String pac) {
        if (host == null || host.isEmpty()) {
            proxyRules = null;
        } else {
            proxyRules = host;
            if (port != null && !port.isEmpty()) {
                proxyRules = proxyRules + ":" + port;
            }
        }

        if (pac == null || pac.isEmpty()) {
            pacUrl = null;
        } else {
            pacUrl = pac;
        }

        if (instance != null) {
            try {
                instance.updateProxy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void setCertificateErrored(CertificateErrored certificateErrored) {
        JxBrowserDriver.certificateErrored = certificateErrored;
    }

    private static synchronized CertificateErrored getCertificateErrored() {
        return certificateErrored;
    }

    public static JxBrowserDriver getInstance() {
        if (instance == null) {
            instance = new JxBrowserDriver();
        }
        return instance;
    }

    /**
     * The English locale is restored in finally even on failure, and any exception leaves engine
     * null instead of propagating.
     */
    private JxBrowserDriver() {
        Environments.toOriginalLocale();
        try {
            this.initializeJxBrowserDriver();
        } catch (Exception e) {
            e.printStackTrace();
            this.engine = null;
        } finally {
            Environments.toEnglishLocale();
        }
    }

    /**
     * Builds an engine only when none exists or the current one is closed. If the user data
     * directory is already held, that exception is caught and the fallback below runs; other
     * exceptions propagate.
     */
    private void initializeJxBrowserDriver() throws Exception {
        if (this.engine == null || this.engine.isClosed()) {
            EngineOptions engineOptions = this.createEngineOptions(true);
            if (engineOptions != null) {
                try {
                    this.engine = Engine.newInstance(engineOptions);
                } catch (UserDataDirectoryAlreadyInUseException e) {
                    e.printStackTrace();
                    this.engine = null;
                }
            }
        }

        // The fallback omits the user data directory; if no options could be built, the engine is
        // created from the rendering mode alone.
        if (this.engine == null || this.engine.isClosed()) {
            EngineOptions engineOptions = this.createEngineOptions(false);
            if (engineOptions != null) {
                this.engine = Engine.newInstance(engineOptions);
            } else {
                this.engine = Engine.newInstance(
                        isHardwareAccelerated() ? RenderingMode.HARDWARE_ACCELERATED : RenderingMode.OFF_SCREEN);
            }
        }

        // Added on every initialization run, and it reads the engine field when it fires, so it
        // closes whichever engine is live at that moment.
        Life.getInstance().addOnDead(() -> {
            if (this.engine != null && !this.engine.isClosed()) {
                this.engine.close();
            }
        });

        this.updateProxy();

        Network network = null;
        if (this.engine != null && !this.engine.isClosed()) {
            network = this.engine.network();
        }

        if (network != null) {
            // Answers only proxy challenges. Credentials come from the JVM-wide
            // java.net.Authenticator; when it yields nothing, authenticate receives null user and
            // password. A missing host or port is passed as null or -1.
            network.set(AuthenticateCallback.class, (params, tell) -> {
                if (params == null || tell == null) {
                    return;
                }

                if (!params.isProxy()) {
                    return;
                }

                try {
                    HostPort hostPort = params.hostPort();

                    Host host = hostPort == null ? null : hostPort.host();
                    Port port = hostPort == null ? null : hostPort.port();

                    String hostStr = host == null ? null : host.value();
                    int portInt = port == null ? -1 : port.value();

                    String scheme = params.scheme();
                    // isProxy was already checked above, so this always yields PROXY.
                    Authenticator.RequestorType reqType = params.isProxy() ? Authenticator.RequestorType.PROXY
                            : Authenticator.RequestorType.SERVER;
                    PasswordAuthentication passwordAuth = Authenticator.requestPasswordAuthentication(hostStr, null,
                            portInt, null, null, scheme, null, reqType);

                    String user = passwordAuth == null ? null : passwordAuth.getUserName();
                    char[] passChar = passwordAuth == null ? null : passwordAuth.getPassword();
                    String pass = passChar == null ? null : String.valueOf(passChar);

                    tell.authenticate(user, pass);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // An empty or informational-only error list gets default handling. Otherwise a
            // registered CertificateErrored answering true marks the certificate valid, and no
            // handler or false keeps the default.
            network.set(VerifyCertificateCallback.class, params -> {
                List<CertVerificationError> verificationErrors = params == null ? null : params.verificationErrors();
                if (verificationErrors == null || verificationErrors.isEmpty()) {
                    // Default action
                    return VerifyCertificateCallback.Response.defaultAction();

                } else {
                    // For example, [IS_EV, REV_CHECKING_ENABLED] leaves this false; any other
                    // status sets it true and ends the scan.
                    boolean hasActualError = false;
                    for (CertVerificationError e : verificationErrors) {
                        if (e != null && !NON_ERROR_STATUS.contains(e.status())) {
                            hasActualError = true;
                            break;
                        }
                    }

                    if (!hasActualError) {
                        // Default action
                        return VerifyCertificateCallback.Response.defaultAction();

                    } else {
                        CertificateErrored certificateErrored = getCertificateErrored();
                        // Accept
                        if (certificateErrored != null && certificateErrored.onCertificateErrored()) {
                            return VerifyCertificateCallback.Response.valid();

                        } else {
                            // Default action
                            return VerifyCertificateCallback.Response.defaultAction();
                        }
                    }
                }
            });
        }
    }

    /**
     * The options carry the current rendering mode and the license key. With withUserDataDir, the
     * _jxb web data path becomes the user data directory only when it is non-empty and a valid
     * path; otherwise that option is left out.
     */
    private EngineOptions createEngineOptions(boolean withUserDataDir) {
        EngineOptions engineOptions = null;
        EngineOptions.Builder engineOptionsBuilder = EngineOptions
                .newBuilder(isHardwareAccelerated() ? RenderingMode.HARDWARE_ACCELERATED : RenderingMode.OFF_SCREEN);

        if (engineOptionsBuilder != null) {
            engineOptionsBuilder.licenseKey(LICENSE_KEY);

            if (withUserDataDir) {
                Path userDataDir = null;
                String webdataPath = Environments.getWebsites().getWebdataPath("_jxb");

                if (webdataPath != null && !webdataPath.isEmpty()) {
                    try {
                        userDataDir = Paths.get(webdataPath);
                    } catch (InvalidPathException e) {
                        e.printStackTrace();
                        userDataDir = null;
                    }
                }

                if (userDataDir != null) {
                    engineOptionsBuilder.userDataDir(userDataDir);
                }
            }

            engineOptions = engineOptionsBuilder.build();
        }

        return engineOptions;
    }

    /**
     * Exactly one config is applied, in this order: the PAC URL, then the custom rules with
     * exceptions, else a direct connection. Clearing both through setProxy therefore switches back
     * to direct. Nothing happens without an engine or proxy.
     */
    private void updateProxy() {
        Proxy proxy = this.engine == null ? null : this.engine.proxy();
        if (proxy == null) {
            return;
        }

        if (pacUrl != null && !pacUrl.isEmpty()) {
            proxy.config(UrlProxyConfig.newInstance(pacUrl));

        } else if (proxyRules != null && !proxyRules.isEmpty()) {
            proxy.config(CustomProxyConfig.newInstance(proxyRules, proxyExceptions));

        } else {
            proxy.config(DirectProxyConfig.newInstance());
        }
    }

    /**
     * Re-initializes when the engine is missing or closed, with the constructor's locale and error
     * handling; may still return null.
     */
    public Engine getEngine() {
        if (this.engine == null || this.engine.isClosed()) {
            Environments.toOriginalLocale();
            try {
                this.initializeJxBrowserDriver();
            } catch (Exception e) {
                e.printStackTrace();
                this.engine = null;
            } finally {
                Environments.toEnglishLocale();
            }
        }

        return this.engine;
    }

    /**
     * After a failed or closed browser, the engine is closed and nulled so the next getEngine
     * builds a new one. Returns null if both attempts fail, and the last engine is closed too.
     */
    public Browser newBrowser() {
        Browser browser = null;
        for (int i = 0; i < NUM_TRY_NEW_BROWSER; i++) {
            Engine engine = this.getEngine();
            try {
                browser = engine == null ? null : engine.newBrowser();
            } catch (Exception e) {
                e.printStackTrace();
                browser = null;
            }

            if (browser != null && !browser.isClosed()) {
                break;
            }

            if (this.engine != null && !this.engine.isClosed()) {
                this.engine.close();
            }
            this.engine = null;

            if (i < NUM_TRY_NEW_BROWSER - 1) {
                try {
                    Thread.sleep(TIME_TRY_NEW_BROWSER);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return browser;
    }
}
