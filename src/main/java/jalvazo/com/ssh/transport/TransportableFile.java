/*
 * Holds a local file with the path it is to have on the server and whether it is to be made
 * executable there; the values are fixed at construction and only read back.
 */
package jalvazo.com.ssh.transport;

import java.io.File;

public class TransportableFile implements Transportable {

    private File file;

    private String pathOnServer;

    private boolean executable;

    public TransportableFile(File file, String pathOnServer, boolean executable) {
        this.file = file;
        this.pathOnServer = pathOnServer;
        this.executable = executable;
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public String getPathOnServer() {
        return this.pathOnServer;
    }

    @Override
    public boolean isExecutable() {
        return this.executable;
    }
}
