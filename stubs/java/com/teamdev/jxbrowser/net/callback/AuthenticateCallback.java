// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.HostPort;

/**
 * Answers an authentication challenge. WebView asks the JVM's default java.net.Authenticator
 * itself, which is where the program's callback hands the proxy challenges on to, so this
 * stand-in keeps the callback without calling it.
 */
@FunctionalInterface
public interface AuthenticateCallback {

    void on(Params params, Action tell);

    interface Params {

        boolean isProxy();

        HostPort hostPort();

        String scheme();
    }

    interface Action {

        void authenticate(String user, String password);
    }
}
