// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.navigation;

import javafx.scene.web.WebEngine;

public final class Navigation {

    private final WebEngine webEngine;

    public Navigation(WebEngine webEngine) {
        this.webEngine = webEngine;
    }

    public void loadUrl(String url) {
        this.webEngine.load(url);
    }
}
