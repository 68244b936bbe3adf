/*
 * Builds the shown text of a shortcut key: the key's name after the command sign on macOS, or
 * after "Ctrl+" elsewhere. A null key leaves only that prefix.
 */
package jalvazo.com.keys;

import jalvazo.com.env.Environments;

import javafx.scene.input.KeyCode;

/**
 * Display names of keyboard shortcuts on this platform.
 */
public final class KeyNames {

    private KeyNames() {
    }

    /**
     * The shortcut of the key, e.g. "Ctrl+Q", or "\u2318Q" on macOS.
     */
    public static String getShortcut(KeyCode keyCode) {
        String name = keyCode == null ? "" : keyCode.getName();
        return Environments.isMac() ? "\u2318" + name : "Ctrl+" + name;
    }
}
