// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The network callbacks of an engine. The newest engine's network answers the certificate
 * questions of WebView's connections (see CertificateTrust).
 */
public final class Network {

    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

    public Network() {
        CertificateTrust.use(this);
    }

    public <T> void set(Class<T> callbackClass, T callback) {
        this.callbacks.put(callbackClass, callback);
    }

    <T> T get(Class<T> callbackClass) {
        return callbackClass.cast(this.callbacks.get(callbackClass));
    }
}
