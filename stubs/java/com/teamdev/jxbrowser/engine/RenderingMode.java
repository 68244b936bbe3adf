// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.engine;

/**
 * WebView always draws through the JavaFX scene graph, so both modes render the same here.
 */
public enum RenderingMode {
    HARDWARE_ACCELERATED,
    OFF_SCREEN;
}
