/*
 * Declares what a job needs from an open server connection: making folders, sending and receiving
 * files, sizing, listing, deleting and running shell commands. One object holds one session, so
 * callers close it, best in try-with-resources.
 */
package jalvazo.com.ssh;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An open connection to a server: its files by path on the server, and commands run there.
 */
public interface SSHConnection extends AutoCloseable {

    /**
     * The word in single quotes, for a command line of the server's shell.
     */
    public static String quote(String word) {
        // Each quote inside ends the quoted run, adds an escaped quote and reopens the run, so
        // "it's" becomes 'it'\''s' and any word reaches the shell as one argument.
        return "'" + word.replace("'", "'\\''") + "'";
    }

    public void mkdirs(String directory) throws IOException;

    public void send(File file, String path) throws IOException;

    public void write(String content, String path) throws IOException;

    /**
     * The size of the file, or -1 when there is none.
     */
    public long size(String path) throws IOException;

    public void receive(String path, File file) throws IOException;

    /**
     * The paths, relative to the directory, of the regular files below it.
     */
    public List<String> listFiles(String directory) throws IOException;

    public void delete(String path) throws IOException;

    /**
     * Runs the command in the directory (null: the login directory) and waits for its end; a
     * non-zero exit throws with the command's error output.
     */
    public void execute(String directory, String command) throws IOException;

    @Override
    public void close();
}
