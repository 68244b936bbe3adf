/*
 * Stands in for a remote server by working on this machine: the server path of a file is its own
 * absolute path, and connect() returns a connection whose file operations act on local paths and
 * whose commands run through sh. Because the project's files already sit where the job expects
 * them, sending and receiving usually name the same file and copy nothing. The connection holds no
 * state, so a new one per connect costs nothing and close has nothing to release.
 */
package jalvazo.com.ssh;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This machine, in the place of a server: a project's files stay in its folder, and the job
 * script runs there as a local process.
 */
public class DummySSHServer extends SSHServer {

    public DummySSHServer(SSHData data) {
        super(data);
    }

    /**
     * The local file itself.
     */
    @Override
    public String getPathOnServer(File file) {
        return file.getAbsolutePath();
    }

    @Override
    public SSHConnection connect() throws IOException {
        return new LocalConnection();
    }

    private static final class LocalConnection implements SSHConnection {

        @Override
        public void mkdirs(String directory) throws IOException {
            // Creates any missing parents and succeeds when the folder already exists.
            Files.createDirectories(new File(directory).toPath());
        }

        @Override
        public void send(File file, String path) throws IOException {
            copy(file, new File(path));
        }

        @Override
        public void write(String content, String path) throws IOException {
            // Writes UTF-8, creating the file or replacing its contents.
            Files.writeString(new File(path).toPath(), content);
        }

        @Override
        public long size(String path) throws IOException {
            File file = new File(path);
            // -1 marks a missing file, apart from a real size of 0.
            return file.exists() ? file.length() : -1L;
        }

        @Override
        public void receive(String path, File file) throws IOException {
            copy(new File(path), file);
        }

        @Override
        public List<String> listFiles(String directory) throws IOException {
            Path dirPath = new File(directory).toPath();
            try (Stream<Path> paths = Files.walk(dirPath)) {
                // Walks the whole tree, keeps only regular files and gives their paths relative to
                // the folder with '/' separators, so dir\a\b.txt gives "a/b.txt".
                return paths.filter(Files::isRegularFile)
                        .map(path -> dirPath.relativize(path).toString().replace('\\', '/'))
                        .collect(Collectors.toList());
            }
        }

        @Override
        public void delete(String path) throws IOException {
            // A missing file is not an error.
            Files.deleteIfExists(new File(path).toPath());
        }

        @Override
        public void execute(String directory, String command) throws IOException {
            // sh -c lets the command use shell syntax such as pipes and redirections.
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", command);
            if (directory != null) {
                builder.directory(new File(directory));
            }
            // Standard output is thrown away so it cannot fill a pipe and block the process;
            // standard error is kept for the failure message.
            builder.redirectOutput(Redirect.DISCARD);

            Process process = builder.start();
            ByteArrayOutputStream errStream = new ByteArrayOutputStream();
            // Reads standard error to its end before waitFor, so the process cannot stall on a
            // full error pipe while this thread waits.
            process.getErrorStream().transferTo(errStream);
            try {
                // A non-zero exit becomes an IOException carrying the command and its error
                // output.
                if (process.waitFor() != 0) {
                    throw new IOException("Failed: " + command + "\n" + errStream.toString(StandardCharsets.UTF_8));
                }
            } catch (InterruptedException e) {
                // On interrupt the process is stopped, the flag restored and the wait reported as
                // an IOException.
                process.destroy();
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted: " + command, e);
            }
        }

        /**
         * Copies unless both name the same file (the usual case here).
         */
        private static void copy(File srcFile, File dstFile) throws IOException {
            // Comparing canonical files makes relative, absolute or linked paths to one file count
            // as the same.
            if (!srcFile.getCanonicalFile().equals(dstFile.getCanonicalFile())) {
                Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        @Override
        public void close() {
        }
    }
}
