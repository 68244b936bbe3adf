/*
 * Reads and writes a folder setting in the shared properties of Environments under a key each
 * subclass names; subclasses also use store for their other settings.
 */
package jalvazo.com.path;

import jalvazo.com.env.Environments;

/**
 * The folder of an outside program, kept in the settings under the key of the subclass.
 */
public abstract class AbstractPath {

    protected abstract String getPathKey();

    public String getPath() {
        return Environments.getProp().getProperty(this.getPathKey());
    }

    /**
     * A null or blank path removes the setting.
     */
    public void setPath(String path) {
        store(this.getPathKey(), path);
    }

    /**
     * Stores the trimmed value under the key; a null or blank value removes the key.
     */
    protected static void store(String key, String value) {
        // Example: "  /opt/x " is stored as "/opt/x", while "   " removes the key.
        if (value == null || value.trim().isEmpty()) {
            Environments.getProp().removeProperty(key);
        } else {
            Environments.getProp().setProperty(key, value.trim());
        }
    }
}
