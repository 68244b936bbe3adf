/*
 * Gives a job its script file, the server folder to send it to, and whether to make it executable.
 */
package jalvazo.com.ssh.transport;

import java.io.File;

/**
 * A local file to be sent to a server.
 */
public interface Transportable {

    public File getFile();

    /**
     * The directory on the server; null for the server's counterpart of the file's folder.
     */
    public String getPathOnServer();

    public boolean isExecutable();
}
