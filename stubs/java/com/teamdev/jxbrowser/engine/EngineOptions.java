// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

public final class EngineOptions {

    private final Path userDataDir;

    private EngineOptions(Path userDataDir) {
        this.userDataDir = userDataDir;
    }

    /**
     * The rendering mode makes no difference to WebView (see RenderingMode).
     */
    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder();
    }

    Path userDataDir() {
        return this.userDataDir;
    }

    public static final class Builder {

        private Path userDataDir = null;

        private Builder() {
        }

        /**
         * WebView needs no licence key, so the key is not kept.
         */
        public Builder licenseKey(String licenseKey) {
            return this;
        }

        public Builder userDataDir(Path userDataDir) {
            this.userDataDir = userDataDir;
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this.userDataDir);
        }
    }
}
