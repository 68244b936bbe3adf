package Aladdin;

/**
 * Stand-in for the Java interface of the vendor's Sentinel licence runtime (a handle to a feature of
 * a licence key). The runtime is not available here, so every call refuses: the status is non-zero
 * and no data is given.
 */
public class Hasp {

    /**
     * The status of every call: there is no licence runtime.
     */
    private static final int STATUS_NO_RUNTIME = -1;

    public Hasp(long featureId) {
    }

    public int getLastError() {
        return STATUS_NO_RUNTIME;
    }

    public boolean login(String scope, String vendorCode) {
        return false;
    }

    public void logout() {
        // no session to close
    }

    public String getInfo(String scope, String format, String vendorCode) {
        return null;
    }

    public String getSessionInfo(String format) {
        return null;
    }

    public void read(long fileId, int offset, byte[] data) {
        // nothing is read
    }

    public void write(long fileId, int offset, byte[] data) {
        // nothing is written
    }

    /**
     * Applies an update (V2C/V2CP) to a key; returns the acknowledgement, here none.
     */
    public String update(String updateData) {
        return null;
    }
}
