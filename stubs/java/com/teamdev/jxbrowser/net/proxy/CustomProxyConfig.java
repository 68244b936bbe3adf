// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net.proxy;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

/**
 * An HTTP proxy "host" or "host:port" (port 80 when none), bypassed for loopback hosts and for
 * the exceptions: names separated by commas, semicolons or spaces, where "*.example.com" matches
 * every host ending with ".example.com".
 */
public final class CustomProxyConfig extends ProxyConfig {

    private static final int DEFAULT_PORT = 80;

    private final String host;
    private final int port;
    private final String[] exceptions;

    private CustomProxyConfig(String host, int port, String[] exceptions) {
        this.host = host;
        this.port = port;
        this.exceptions = exceptions;
    }

    public static CustomProxyConfig newInstance(String proxyRules, String exceptions) {
        String rules = proxyRules.trim();
        int index = rules.lastIndexOf(':');
        // Only a single "host" or "host:port" is read here, split at the last colon. JxBrowser
        // takes Chromium proxy rules such as "http=foo:80;https=foo:80", which this stub would
        // turn into host "http=foo:80;https=foo" and port 80.
        String host = index < 0 ? rules : rules.substring(0, index);
        int port = index < 0 ? DEFAULT_PORT : Integer.parseInt(rules.substring(index + 1).trim());
        String[] names = exceptions == null || exceptions.isBlank() ? new String[0] : exceptions.trim().split("[,;\\s]+");
        return new CustomProxyConfig(host, port, names);
    }

    @Override
    List<java.net.Proxy> select(URI uri) {
        String uriHost = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        boolean bypass = uriHost.isEmpty() || uriHost.equals("localhost") || uriHost.startsWith("127.")
                || uriHost.equals("[::1]") || uriHost.equals("::1");
        for (String name : this.exceptions) {
            String lowerName = name.toLowerCase();
            if (lowerName.startsWith("*") ? uriHost.endsWith(lowerName.substring(1)) : uriHost.equals(lowerName)) {
                bypass = true;
            }
        }

        if (bypass) {
            return List.of(java.net.Proxy.NO_PROXY);
        }
        return List.of(new java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress.createUnresolved(this.host, this.port)));
    }
}
