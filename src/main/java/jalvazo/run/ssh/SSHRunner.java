/*
 * The posting flow shared by runners. run() asks the subclass for a job unit and reports a cancel
 * when there is none. Otherwise it calls the posting hook, creates and posts the SSHJob, and calls
 * the posted hook. Helpers let subclasses attach binaries, write the PATH line for the job script,
 * and write or delete files. A DummySSHServer marks a run on this machine, where no binaries are
 * sent and no remote copy is deleted.
 */
package jalvazo.run.ssh;

import jalvazo.com.env.Environments;
import jalvazo.com.ssh.DummySSHServer;
import jalvazo.com.ssh.SSHConnection;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.run.RunningType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Runs a project on a server (or on this machine through a DummySSHServer): prepares the job,
 * then posts it.
 */
public abstract class SSHRunner<P> {

    protected P project;

    protected RunningType runningType;

    protected SSHServer sshServer;

    protected String queueName;

    protected SSHRunner(P project, RunningType runningType, SSHServer sshServer, String queueName) {
        this.project = project;
        this.runningType = runningType;
        this.sshServer = sshServer;
        this.queueName = queueName;
    }

    /**
     * The job to send, or null when there is nothing to run. With withBinaries, the program's
     * own binaries go with it and the script puts them on the PATH.
     */
    protected abstract SSHJobUnit getSSHJobUnit(boolean withBinaries) throws SSHRuntimeException;

    protected abstract void onSSHJobCanceled();

    protected abstract void onSSHJobPosting();

    protected abstract void onSSHJobPosted(SSHJob<?> job);

    /**
     * Prepares and posts the job; the program's binaries go with it when the server's settings
     * ask for them (never on this machine). The posting hooks run before the job starts. Returns
     * null when nothing was posted.
     */
    public SSHJob<P> run() throws SSHRuntimeException {
        // The instanceof test comes first, so a DummySSHServer's settings are never read.
        boolean withBinaries = !(this.sshServer instanceof DummySSHServer) && this.sshServer.getData().isSendingBinaries();
        SSHJobUnit sshJobUnit = this.getSSHJobUnit(withBinaries);
        if (sshJobUnit == null) {
            this.onSSHJobCanceled();
            return null;
        }

        this.onSSHJobPosting();

        SSHJob<P> job = new SSHJob<>(this.runningType, this.sshServer, sshJobUnit);
        // Holding the job's lock while posting and running the hook makes any code that
        // synchronizes on the same job wait until onSSHJobPosted has returned.
        synchronized (job) {
            job.post();
            this.onSSHJobPosted(job);
        }

        return job;
    }

    /**
     * The local folder of the program's binaries, filled at the start.
     */
    protected File getServerBinDirectory() {
        return new File(Environments.getProjectsPath(), SSHJobUnit.BINARY_DIRECTORY_NAME);
    }

    /**
     * Adds a file of the binary folder to the job, except on this machine, which uses its own.
     */
    protected void addBinFileWithoutDummySSHServer(SSHJobUnit sshJobUnit, File file) {
        if (sshJobUnit == null || file == null || this.sshServer instanceof DummySSHServer) {
            return;
        }

        // Gives the file's path inside the binary folder, with forward slashes for the server: a
        // file at bin/lmp under that folder, bin\lmp on Windows, becomes "bin/lmp".
        String path = this.getServerBinDirectory().toPath().relativize(file.toPath()).toString();
        sshJobUnit.addBinFile(file, path.replace('\\', '/'));
    }

    /**
     * The script lines that put the binaries sent into the work directory on the PATH, for the
     * shell of the script's head.
     */
    protected String getPathSettingScript(String head, String workDir) {
        String binPath = SSHJobUnit.getBinaryDirectoryPath(workDir) + "/bin";
        if (isCshScript(head)) {
            // csh and tcsh use setenv and other shells use export; the trailing blank line sets it
            // apart from the next script lines.
            return "setenv PATH \"" + binPath + ":${PATH}\"\n\n";
        }
        return "export PATH=\"" + binPath + ":${PATH}\"\n\n";
    }

    /**
     * True when the head's first line runs the script with csh or tcsh.
     */
    public static boolean isCshScript(String head) {
        String line = head == null ? "" : head.trim().split("\n", 2)[0].trim();
        // Needs at least one character after "#!"; because the line is trimmed, the word list
        // below then always has a non-empty first word.
        if (!line.startsWith("#!") || line.length() < 3) {
            return false;
        }

        String[] words = line.substring(2).trim().split("\\s+");
        // Looks past env: "#!/usr/bin/env tcsh -f" gives "tcsh", and endsWith("csh") accepts both
        // csh and tcsh, while "#!/bin/bash" gives false.
        String shell = (words[0].endsWith("/env") && words.length > 1) ? words[1] : words[0];
        return shell.endsWith("csh");
    }

    protected boolean writeFile(File file, String content) {
        try {
            // Creates or truncates the file and writes it as UTF-8; a failure is logged and
            // reported as false.
            Files.writeString(file.toPath(), content);
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the file, and its copy on the server when it is a TrackedFile with one.
     */
    protected void deleteFile(File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The local delete is tried first and its failure is only logged, so the copy on the
        // server is still removed.
        String remotePath = file instanceof TrackedFile ? ((TrackedFile) file).getPathForRemote() : null;
        if (remotePath != null && !(this.sshServer instanceof DummySSHServer)) {
            try (SSHConnection connection = this.sshServer.connect()) {
                connection.delete(this.sshServer.getPathOnServer(remotePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
