/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package jalvazo.run.ssh;

/**
 * Tells why a job cannot be posted; its message is shown to the user.
 */
public class SSHRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSHRuntimeException(String message) {
        super(message);
    }
}
