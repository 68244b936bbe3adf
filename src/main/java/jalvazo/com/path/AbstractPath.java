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
        if (path == null || path.trim().isEmpty()) {
            Environments.getProp().removeProperty(this.getPathKey());
        } else {
            Environments.getProp().setProperty(this.getPathKey(), path.trim());
        }
    }
}
