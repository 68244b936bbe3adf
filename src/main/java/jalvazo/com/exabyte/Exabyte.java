/*
 * Singleton whose one question, whether the program runs on the cloud platform, is passed to the
 * licence back end on every call, with no caching.
 */
package jalvazo.com.exabyte;

import jalvazo.com.license.License;

/**
 * The Exabyte cloud platform.
 */
public final class Exabyte {

    private static final Exabyte INSTANCE = new Exabyte();

    public static Exabyte getInstance() {
        return INSTANCE;
    }

    private Exabyte() {
    }

    /**
     * True only when the program runs on the Exabyte platform, as the licence back end decides.
     */
    public boolean isActivated() {
        return License.getInstance().onExabytePlatform();
    }
}
