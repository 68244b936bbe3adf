/*
 * Runs one job on one background thread shared by all jobs, so jobs run strictly one after
 * another. runJob opens one connection and in order clears the old done marker, sends inputs,
 * binaries, heavy files and the script, submits it, polls for the marker and then copies back
 * every file it did not send. The result goes to a future that fails with the job's error.
 */
package jalvazo.com.ssh.job;

import jalvazo.com.ssh.SSHConnection;
import jalvazo.com.ssh.SSHServer;
import jalvazo.run.RunningType;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A posted job. Jobs wait in one queue that a background thread works through: each sends its
 * files, submits the job script, waits for ".normallyDone" and brings the outputs back into the
 * local folder of the script.
 */
public class SSHJob<P> implements Runnable {

    public static final String DONE_FILE_NAME = ".normallyDone";

    /**
     * Polling interval for the done marker, in milliseconds.
     */
    private static final long POLLING_MILLIS = 3000L;

    /**
     * A daemon thread, so waiting jobs do not keep the program from exiting.
     */
    private static final ExecutorService JOB_QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ssh-jobs");
        thread.setDaemon(true);
        return thread;
    });

    private RunningType runningType;

    private SSHServer sshServer;

    private SSHJobUnit unit;

    private CompletableFuture<Void> finished;

    public SSHJob(RunningType runningType, SSHServer sshServer, SSHJobUnit unit) {
        this.runningType = runningType;
        this.sshServer = sshServer;
        this.unit = unit;
        this.finished = new CompletableFuture<>();
    }

    /**
     * Completes when the job has ended, exceptionally when it failed.
     */
    public CompletableFuture<Void> getFinished() {
        return this.finished;
    }

    /**
     * Puts the job on the queue. It starts only after its poster leaves a block synchronized on
     * the job.
     */
    public void post() {
        JOB_QUEUE.execute(this);
    }

    @Override
    public void run() {
        // Taking the lock blocks until the poster leaves its synchronized block, so it can finish
        // setting up, such as attaching to getFinished, before the job starts.
        synchronized (this) {
            // waits for the poster
        }

        try {
            this.runJob();
            this.finished.complete(null);

        } catch (Exception e) {
            // Any failure ends up in the future; none escapes the thread, so the queue goes on to
            // the next job.
            this.finished.completeExceptionally(new IOException("The " + this.runningType + " job on "
                    + this.sshServer + " failed: " + e.getMessage(), e));
        }
    }

    private void runJob() throws IOException, InterruptedException {
        File submitFile = this.unit.submitTrans.getFile();
        File localDir = submitFile.getAbsoluteFile().getParentFile();
        String dir = this.unit.submitTrans.getPathOnServer();
        // With no directory given, the job uses the server's counterpart of the script's local
        // folder.
        dir = dir == null ? this.sshServer.getPathOnServer(localDir) : dir;

        try (SSHConnection connection = this.sshServer.connect()) {
            connection.mkdirs(dir);
            // An old marker left from an earlier run would end the waiting below at once, so it is
            // removed before anything is submitted.
            connection.delete(dir + "/" + DONE_FILE_NAME);

            // Names sent by this job are not fetched back, so only outputs come home.
            Set<String> sentNames = new HashSet<>();
            for (File file : this.unit.inputFiles) {
                connection.send(file, dir + "/" + file.getName());
                sentNames.add(file.getName());
            }

            for (Map.Entry<String, String> entry : this.unit.inputContents.entrySet()) {
                connection.write(entry.getValue(), dir + "/" + entry.getKey());
                sentNames.add(entry.getKey());
            }

            String binDir = SSHJobUnit.getBinaryDirectoryPath(this.unit.workDir);
            for (Map.Entry<String, File> entry : this.unit.binFiles.entrySet()) {
                String path = binDir + "/" + entry.getKey();
                // For "lammps/lmp.gz" and binary folder "/w/.nanobin3.1", path is
                // "/w/.nanobin3.1/lammps/lmp.gz", parent "/w/.nanobin3.1/lammps" and name
                // "lmp.gz".
                String parent = path.substring(0, path.lastIndexOf('/'));
                String name = path.substring(path.lastIndexOf('/') + 1);
                connection.mkdirs(parent);
                connection.send(entry.getValue(), path);
                if (name.endsWith(".tgz")) {
                    // An archive is unpacked in the binary folder itself and then removed.
                    connection.execute(binDir, "tar xzf " + SSHConnection.quote(path) + " && rm -f " + SSHConnection.quote(path));
                } else if (name.endsWith(".gz")) {
                    String exeName = name.substring(0, name.length() - 3);
                    // gunzip -f replaces any existing "lmp" with the unpacked one, which is then
                    // made executable.
                    connection.execute(parent, "gunzip -f " + SSHConnection.quote(name) + " && chmod +x " + SSHConnection.quote(exeName));
                }
            }

            for (Map.Entry<String, File> entry : this.unit.heavyFiles.entrySet()) {
                String path = this.unit.workDir + entry.getKey();
                // A missing file has size -1, which no local length equals, so it is always sent;
                // a file of the same size is taken as already there.
                if (connection.size(path) != entry.getValue().length()) {
                    connection.mkdirs(path.substring(0, path.lastIndexOf('/')));
                    connection.send(entry.getValue(), path);
                }
            }

            String submitName = submitFile.getName();
            connection.send(submitFile, dir + "/" + submitName);
            sentNames.add(submitName);
            if (this.unit.submitTrans.isExecutable()) {
                connection.execute(dir, "chmod +x " + SSHConnection.quote(submitName));
            }

            String submitCommand = this.sshServer.getData().getSubmitCommand(this.unit.queueName);
            connection.execute(dir, submitCommand + " " + SSHConnection.quote(submitName));

            // Waits every 3 seconds with no time limit; a job that never writes the marker keeps
            // the queue's only thread busy forever.
            while (connection.size(dir + "/" + DONE_FILE_NAME) < 0L) {
                Thread.sleep(POLLING_MILLIS);
            }

            for (String path : connection.listFiles(dir)) {
                // Listed paths are relative and sent names hold no folder, so files in subfolders
                // are always fetched.
                if (!sentNames.contains(path)) {
                    File file = new File(localDir, path);
                    // Subfolders are made locally before each file is received.
                    file.getParentFile().mkdirs();
                    connection.receive(dir + "/" + path, file);
                }
            }
        }
    }
}
