package SafeNet;

/**
 * Stand-in for the Java interface of the vendor's Sentinel admin runtime (the local licence
 * manager's admin service). The runtime is not available here, so every call refuses: the status
 * is non-zero and no data is given.
 */
public class AdminApi {

    /**
     * The status of every call: there is no admin runtime.
     */
    private static final int STATUS_NO_RUNTIME = -1;

    public AdminApi(String host, int port, String password) {
    }

    public int connect() {
        return STATUS_NO_RUNTIME;
    }

    public String getConfig(String scope, String format) {
        return null;
    }

    public void dispose() {
        // no connection to close
    }

    public int getLastApiError() {
        return STATUS_NO_RUNTIME;
    }
}
