// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net.proxy;

import java.net.URI;
import java.util.List;

/**
 * A proxy auto-config (PAC) address. This stand-in cannot run the PAC script, so the connections
 * keep the JVM's own proxy settings (the http.proxyHost ... system properties).
 */
public final class UrlProxyConfig extends ProxyConfig {

    private UrlProxyConfig() {
    }

    public static UrlProxyConfig newInstance(String pacUrl) {
        System.out.println("[JxBrowser stand-in] PAC is not evaluated: " + pacUrl);
        return new UrlProxyConfig();
    }

    @Override
    List<java.net.Proxy> select(URI uri) {
        return Proxy.selectOriginal(uri);
    }
}
