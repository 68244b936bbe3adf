// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net.proxy;

import java.net.URI;
import java.util.List;

public final class DirectProxyConfig extends ProxyConfig {

    private DirectProxyConfig() {
    }

    public static DirectProxyConfig newInstance() {
        return new DirectProxyConfig();
    }

    @Override
    List<java.net.Proxy> select(URI uri) {
        return List.of(java.net.Proxy.NO_PROXY);
    }
}
