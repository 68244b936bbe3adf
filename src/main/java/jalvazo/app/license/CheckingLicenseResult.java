package jalvazo.app.license;

/**
 * The outcome of one checker, which decides whether the checker chain goes on.
 */
public enum CheckingLicenseResult {

    /**
     * No further checker will be executed.
     */
    SUCCEEDED,

    /**
     * Next checker will be executed.
     */
    TO_CONTINUE,

    /**
     * To exit the system.
     */
    TO_EXIT;
}
