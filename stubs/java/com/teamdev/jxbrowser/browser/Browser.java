// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.navigation.Navigation;

import java.io.File;

import javafx.scene.web.WebView;

/**
 * One page: a JavaFX WebView, made on the JavaFX application thread.
 */
public final class Browser {

    private final WebView webView;
    private final Navigation navigation;
    private boolean closed;

    /**
     * Made by Engine.newBrowser. A null directory keeps WebView's default data directory.
     */
    public Browser(File userDataDir) {
        this.webView = new WebView();
        if (userDataDir != null) {
            this.webView.getEngine().setUserDataDirectory(userDataDir);
        }
        this.navigation = new Navigation(this.webView.getEngine());
        this.closed = false;
    }

    /**
     * The view that BrowserView shows.
     */
    public WebView webView() {
        return this.webView;
    }

    public Navigation navigation() {
        return this.navigation;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Stops loading and unloads the page.
     */
    public void close() {
        if (this.closed) {
            return;
        }

        // Only the flag is set and the page unloaded; the WebView stays, whereas JxBrowser's close
        // frees the browser's resources.
        this.closed = true;
        this.webView.getEngine().load(null);
    }
}
