package jalvazo.app.upgrade;

/**
 * This program's version against the latest published one.
 */
public enum VersionStatus {

    /**
     * No older than the latest published version.
     */
    LATEST,

    /**
     * Older than the latest published version.
     */
    OLDER,

    /**
     * The latest version could not be read.
     */
    UNKNOWN
}
