// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net.proxy;

import java.net.URI;
import java.util.List;

/**
 * How the browser's connections reach a host.
 */
public abstract class ProxyConfig {

    ProxyConfig() {
    }

    abstract List<java.net.Proxy> select(URI uri);
}
