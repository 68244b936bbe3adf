/*
 * Wraps one server's SSHData and maps local and relative paths to paths on the server, always
 * joined below the work directory. connect opens a new JSch session with an SFTP channel for file
 * transfers; commands run on separate exec channels of that session. Host keys are checked against
 * the user's known_hosts file, and a host seen for the first time is accepted. Every connect gives
 * its own connection, which the caller must close.
 */
package jalvazo.com.ssh;

import jalvazo.com.env.Environments;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * A server reached by SSH (JSch), with its settings.
 */
public class SSHServer {

    /**
     * Used as the session and channel connect timeout and also as the keep-alive interval, all in
     * milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private SSHData data;

    public SSHServer(SSHData data) {
        // Null settings become defaults, so the getters never meet a null data object.
        this.data = data == null ? new SSHData() : data;
    }

    public SSHData getData() {
        return this.data;
    }

    /**
     * A path on the server: a relative path is taken below the work directory. Null stays null.
     */
    public String getPathOnServer(String path) {
        if (path == null) {
            return null;
        }

        path = path.trim();
        // With work directory "/home/u/w/", "a/b" becomes "/home/u/w/a/b"; with no work directory
        // a relative path stays relative.
        return path.startsWith("/") ? path : (this.data.getWorkDir() + path);
    }

    /**
     * The server's counterpart of a local file: its place below the projects folder, taken below
     * the projects folder's name in the work directory.
     */
    public String getPathOnServer(File file) {
        Path projectsPath = Path.of(Environments.getProjectsPath());
        Path path = file.toPath().toAbsolutePath().normalize();
        // A file outside the projects folder keeps only its name, so files of the same name from
        // different folders meet in the same server folder.
        String relPath = path.startsWith(projectsPath) ? projectsPath.relativize(path).toString() : file.getName();
        // For example, projects folder "/home/u/proj" named "proj", work directory "/w/" and file
        // "/home/u/proj/p1/in.txt" give "/w/proj/p1/in.txt"; backslashes become "/" for Windows
        // paths.
        return this.data.getWorkDir() + Environments.getFilePaths().getProjectsName() + "/" + relPath.replace('\\', '/');
    }

    public SSHConnection connect() throws IOException {
        return new JSchConnection(this.data);
    }

    @Override
    public String toString() {
        return this.data.getTitle();
    }

    private static final class JSchConnection implements SSHConnection {

        private Session session;

        private ChannelSftp sftp;

        private JSchConnection(SSHData data) throws IOException {
            try {
                JSch jsch = new JSch();
                File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
                // The folder and an empty file are made when absent, so setKnownHosts always has a
                // file to read.
                knownHosts.getParentFile().mkdirs();
                if (!knownHosts.exists()) {
                    knownHosts.createNewFile();
                }
                jsch.setKnownHosts(knownHosts.getPath());

                String keyFile = data.getKeyFile() == null ? "" : data.getKeyFile().trim();
                if (!keyFile.isEmpty()) {
                    // A key file is used alongside the password when both are given.
                    jsch.addIdentity(keyFile);
                }

                this.session = jsch.getSession(data.getUser(), data.getHost(), data.getPort());
                String password = data.getPassword();
                if (password != null && !password.isEmpty()) {
                    this.session.setPassword(password);
                }

                // a new host is accepted and remembered; a known host must show its known key
                String hostName = data.getPort() == 22 ? data.getHost() : ("[" + data.getHost() + "]:" + data.getPort());
                HostKey[] hostKeys = jsch.getHostKeyRepository().getHostKey(hostName, null);
                // With a stored key, strict checking refuses a different key; without one the key
                // is accepted.
                this.session.setConfig("StrictHostKeyChecking", hostKeys != null && hostKeys.length > 0 ? "yes" : "no");
                this.session.setServerAliveInterval(TIMEOUT_MILLIS);
                this.session.connect(TIMEOUT_MILLIS);

                // One SFTP channel stays open for the whole connection and serves every file
                // method.
                this.sftp = (ChannelSftp) this.session.openChannel("sftp");
                this.sftp.connect(TIMEOUT_MILLIS);

            } catch (JSchException e) {
                // close checks each field for null, so a session made but not connected, or one
                // without its SFTP channel, is still let go.
                this.close();
                throw new IOException("Cannot connect to " + data.getHost() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void mkdirs(String directory) throws IOException {
            // Runs "mkdir -p" rather than an SFTP call, so every missing level is made and an
            // existing folder is no error; the null directory runs it in the login directory.
            this.execute(null, "mkdir -p " + SSHConnection.quote(directory));
        }

        @Override
        public void send(File file, String path) throws IOException {
            try {
                this.sftp.put(file.getPath(), path);
            } catch (SftpException e) {
                throw new IOException("Cannot send " + file.getName() + " to " + path + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void write(String content, String path) throws IOException {
            try {
                this.sftp.put(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), path);
            } catch (SftpException e) {
                throw new IOException("Cannot write " + path + ": " + e.getMessage(), e);
            }
        }

        @Override
        public long size(String path) throws IOException {
            try {
                // Only a missing file gives -1; any other SFTP error is thrown. delete and the
                // job's polling rely on this.
                return this.sftp.stat(path).getSize();
            } catch (SftpException e) {
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    return -1L;
                }
                throw new IOException("Cannot read " + path + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void receive(String path, File file) throws IOException {
            try {
                this.sftp.get(path, file.getPath());
            } catch (SftpException e) {
                throw new IOException("Cannot receive " + path + ": " + e.getMessage(), e);
            }
        }

        @Override
        public List<String> listFiles(String directory) throws IOException {
            List<String> paths = new ArrayList<>();
            try {
                this.listFiles(directory, "", paths);
            } catch (SftpException e) {
                throw new IOException("Cannot list " + directory + ": " + e.getMessage(), e);
            }
            return paths;
        }

        private void listFiles(String directory, String prefix, List<String> paths) throws SftpException {
            for (ChannelSftp.LsEntry entry : this.sftp.ls(directory)) {
                String name = entry.getFilename();
                // Paths are built with "/", and entries that are neither regular files nor folders
                // are left out.
                if (entry.getAttrs().isReg()) {
                    paths.add(prefix + name);
                } else if (entry.getAttrs().isDir() && !".".equals(name) && !"..".equals(name)) {
                    this.listFiles(directory + "/" + name, prefix + name + "/", paths);
                }
            }
        }

        @Override
        public void delete(String path) throws IOException {
            // A missing file is no error: the call simply returns.
            if (this.size(path) < 0L) {
                return;
            }
            try {
                this.sftp.rm(path);
            } catch (SftpException e) {
                throw new IOException("Cannot delete " + path + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void execute(String directory, String command) throws IOException {
            if (directory != null) {
                // "&&" makes a failed cd stop the command, so it never runs in the wrong folder.
                command = "cd " + SSHConnection.quote(directory) + " && " + command;
            }

            ChannelExec channel = null;
            try {
                channel = (ChannelExec) this.session.openChannel("exec");
                channel.setCommand(command);
                channel.setInputStream(null);
                // Standard output is thrown away; only the error output is kept, for the exception
                // message.
                channel.setOutputStream(OutputStream.nullOutputStream());
                ByteArrayOutputStream errStream = new ByteArrayOutputStream();
                channel.setErrStream(errStream);
                channel.connect(TIMEOUT_MILLIS);

                // Waits in 100 ms steps with no time limit until the remote command ends.
                while (!channel.isClosed()) {
                    Thread.sleep(100L);
                }

                // The exit status is read only after the channel has closed, when it is final.
                if (channel.getExitStatus() != 0) {
                    throw new IOException("Failed on the server: " + command + "\n" + errStream.toString(StandardCharsets.UTF_8));
                }

            } catch (JSchException e) {
                throw new IOException("Cannot run on the server: " + command + ": " + e.getMessage(), e);

            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller's thread still sees the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted: " + command, e);

            } finally {
                if (channel != null) {
                    // The exec channel is closed on every path, so failed commands leave no
                    // channel open on the session.
                    channel.disconnect();
                }
            }
        }

        @Override
        public void close() {
            // The SFTP channel is closed before the session that carries it.
            if (this.sftp != null) {
                this.sftp.disconnect();
            }
            if (this.session != null) {
                this.session.disconnect();
            }
        }
    }
}
