// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net.proxy;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * WebView connects through the JVM's default ProxySelector, so the first config puts in a
 * selector that follows the latest config from then on.
 */
public final class Proxy {

    private static final ProxySelector ORIGINAL = ProxySelector.getDefault();

    private static ProxyConfig current = null;

    public Proxy() {
    }

    public void config(ProxyConfig proxyConfig) {
        synchronized (Proxy.class) {
            if (current == null) {
                // The selector is set for the whole JVM, so all of the JVM's connections follow
                // the config. In JxBrowser the config governs only that engine's traffic.
                ProxySelector.setDefault(new ProxySelector() {
                    @Override
                    public List<java.net.Proxy> select(URI uri) {
                        synchronized (Proxy.class) {
                            return current.select(uri);
                        }
                    }

                    @Override
                    public void connectFailed(URI uri, SocketAddress address, IOException e) {
                        e.printStackTrace();
                    }
                });
            }
            current = proxyConfig;
        }
    }

    static List<java.net.Proxy> selectOriginal(URI uri) {
        return ORIGINAL == null ? List.of(java.net.Proxy.NO_PROXY) : ORIGINAL.select(uri);
    }
}
