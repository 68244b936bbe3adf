// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;

import javafx.scene.layout.StackPane;

/**
 * The JavaFX node that shows a browser's page.
 */
public final class BrowserView extends StackPane {

    private BrowserView(Browser browser) {
        super(browser.webView());
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }
}
