// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

/**
 * Thrown by Engine.newInstance when another engine holds the lock of the user data directory.
 */
public final class UserDataDirectoryAlreadyInUseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    UserDataDirectoryAlreadyInUseException(Path userDataDir) {
        super("user data directory is already in use: " + userDataDir);
    }
}
