/*
 * Runs a two-atom argon Lennard-Jones job through LMFXInputFactory and LMSSHRunner, first on the
 * local dummy SSH server, then on a real sshd on the loopback address, checking the log, the done
 * marker and the dump. It also checks the messages that stop a run before any script is written.
 * It further checks how the factory rewrites file paths, in a copy of the input, for a Linux
 * server. The runs need lmp and mpirun on the PATH; the remote one also needs an installed OpenSSH
 * server.
 */
package jalvazo.run.lammps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.env.Environments;
import jalvazo.com.ssh.DummySSHServer;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.gnnp.MACEModelType;
import jalvazo.input.lammps.gnnp.SevenNetModelType;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.RunningType;
import jalvazo.run.ssh.SSHRuntimeException;
import jalvazo.run.ssh.lammps.LMSSHRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applies to each test, including both LAMMPS runs.
 */
@Timeout(120)
class LMRunTest {

    /**
     * JUnit makes a fresh folder per test; it holds the XYZ file and, in the sshd test, the keys,
     * the config and the work directory.
     */
    @TempDir
    File tempDir;

    /**
     * Two Ar atoms 3.8 Å apart; the given commands are added after the project's default input.
     */
    private LMProject newProject(String... commands) throws Exception {
        File xyz = new File(this.tempDir, "ar.xyz");
        Files.writeString(xyz.toPath(), "2\nAr dimer\nAr 0.0 0.0 0.0\nAr 3.8 0.0 0.0\n");
        LMProject project = new LMProject(xyz);
        for (String command : commands) {
            project.getInput().addCommand(command);
        }
        return project;
    }

    private static String read(File directory, String name) throws Exception {
        return Files.readString(new File(directory, name).toPath());
    }

    @Test
    void runsLennardJonesOnThisMachine() throws Exception {
        LMRunningCommandType.LAMMPS.setCommand("lmp");
        // The dummy server runs jobs on this machine; its first queue is used.
        DummySSHServer server = SSHServerFactory.getInstance().getDummySSHServer();
        SSHData.Queue queue = server.getData().getQueues().get(0);
        // OpenMPI refuses root without this flag; the script's head lists the folder as the job starts
        queue.setMpirun("mpirun --allow-run-as-root -np");
        queue.setHead("#!/bin/sh\nls -a > listing.txt");

        LMProject project = this.newProject("pair_style lj/cut 8.0", "pair_coeff * * 0.0104 3.4");
        LMInput input = project.getInput();
        input.removeAllCommands("run");
        input.addCommand("run 20");
        File dir = project.getDirectory();
        // Stale outputs, including a dump under temp, are seeded with OLD, so the listing taken at
        // job start shows whether the runner cleared them.
        for (String old : new String[] {"lammps.log", "lammps.err", ".normallyDone", "temp/dump.lammpstrj"}) {
            new File(dir, old).getParentFile().mkdirs();
            Files.writeString(new File(dir, old).toPath(), "OLD");
        }

        LMFXInputFactory factory = new LMFXInputFactory();
        factory.setLinuxServer(true);
        factory.setBinDirectory(server);
        factory.createInput(project);
        // getFinished is awaited for up to 100 s, inside the class timeout.
        new LMSSHRunner(project, RunningType.LAMMPS, server, queue.getName()).run().getFinished().get(100, TimeUnit.SECONDS);

        String listing = read(dir, "listing.txt");
        // ls -a writes one name per line to a file, so a name followed by a newline is a whole
        // entry; the job script is matched by its .sh ending.
        assertTrue(listing.contains("lammps.inp") && listing.contains("lammps.data") && listing.contains(".sh\n"), listing);
        for (String old : new String[] {"lammps.log", "lammps.err", ".normallyDone", "temp"}) {
            assertFalse(listing.contains(old + "\n"), old + " was left: " + listing);
        }
        String log = read(dir, "lammps.log");
        // LAMMPS's error file is appended to the message to explain a failure.
        assertTrue(log.contains("Step") && log.contains("Loop time"), log + read(dir, "lammps.err"));
        assertTrue(new File(dir, ".normallyDone").isFile());
        assertTrue(new File(dir, "temp/dump.lammpstrj").isFile());
    }

    /**
     * Runs a command in the given folder with this process's streams, failing unless it ends with
     * status 0 within 60 s.
     */
    private static void exec(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, String.join(" ", command));
    }

    @Test
    void runsLennardJonesOnAnSSHServer() throws Exception {
        File sshd = new File("/usr/sbin/sshd");
        assertTrue(sshd.canExecute(), "openssh-server is not installed");
        // Both keys are RSA in PEM form with an empty passphrase, so neither sshd nor the client
        // asks for one.
        exec(this.tempDir, "ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", "", "-f", "host_key");
        exec(this.tempDir, "ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", "", "-f", "client_key");
        int port;
        // Binding port 0 lets the system pick a free port, which is released at once for sshd to
        // take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File config = new File(this.tempDir, "sshd_config");
        // sshd listens only on loopback and accepts only the generated client key. It skips PAM
        // and the permission checks that files in a temporary folder could fail, and serves sftp
        // in-process.
        Files.writeString(config.toPath(), "ListenAddress 127.0.0.1\nPort " + port + "\nHostKey " + this.tempDir
                + "/host_key\nAuthorizedKeysFile " + this.tempDir + "/client_key.pub\nPidFile none\nStrictModes no\n"
                + "UsePAM no\nPasswordAuthentication no\nSubsystem sftp internal-sftp\n");
        // -D keeps sshd in the foreground, so destroy in finally stops it; -e sends its log to
        // stderr, which is inherited.
        Process server = new ProcessBuilder(sshd.getPath(), "-f", config.getPath(), "-D", "-e").inheritIO().start();
        String home = System.getProperty("user.home");
        try {
            // the host key of this sshd is remembered in the temporary folder, not in the user's known hosts
            System.setProperty("user.home", this.tempDir.getPath());
            SSHData data = new SSHData();
            data.setHost("127.0.0.1");
            data.setPort(port);
            data.setUser(System.getProperty("user.name"));
            data.setKeyFile(this.tempDir + "/client_key");
            data.setWorkDirectory(this.tempDir + "/work");
            SSHData.Queue queue = new SSHData.Queue();
            queue.setMpirun("mpirun --allow-run-as-root -np");
            data.getQueues().add(queue);
            SSHServer sshServer = new SSHServer(data);
            // Polls for up to 100 × 100 ms = 10 s until the port accepts a connection, stopping
            // early if sshd has exited.
            for (int i = 0; i < 100 && server.isAlive(); i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    Thread.sleep(100L);
                }
            }
            assertTrue(server.isAlive(), "sshd did not start");

            LMRunningCommandType.LAMMPS.setCommand("lmp");
            LMProject project = this.newProject("pair_style lj/cut 8.0", "pair_coeff * * 0.0104 3.4");
            LMFXInputFactory factory = new LMFXInputFactory();
            factory.setLinuxServer(true);
            factory.setBinDirectory(sshServer);
            factory.createInput(project);
            new LMSSHRunner(project, RunningType.LAMMPS, sshServer, queue.getName()).run().getFinished().get(100, TimeUnit.SECONDS);

            File dir = project.getDirectory();
            String log = read(dir, "lammps.log");
            assertTrue(log.contains("Step") && log.contains("Loop time"), log + read(dir, "lammps.err"));
            assertTrue(new File(dir, ".normallyDone").isFile());
            // The server is this machine, so the project's path under the work directory can be
            // checked as a local file.
            assertTrue(new File(sshServer.getPathOnServer(dir), "lammps.log").isFile());
        } finally {
            // user.home is restored and sshd stopped even when an assertion fails.
            System.setProperty("user.home", home);
            server.destroy();
        }
    }

    @Test
    void messagesInsteadOfRunning() throws Exception {
        LMProject project = this.newProject();
        LMRunningCommandType.LAMMPS.setCommand("lmp");
        // SSHData with nothing set has an empty work directory, which run rejects first.
        SSHServer noWorkDir = new SSHServer(new SSHData());
        SSHRuntimeException e = assertThrows(SSHRuntimeException.class,
                () -> new LMSSHRunner(project, RunningType.LAMMPS, noWorkDir, "default").run());
        assertEquals("The work directory is empty.", e.getMessage());

        // A command of only a blank counts as undefined.
        LMRunningCommandType.LAMMPS.setCommand(" ");
        DummySSHServer server = SSHServerFactory.getInstance().getDummySSHServer();
        e = assertThrows(SSHRuntimeException.class,
                () -> new LMSSHRunner(project, RunningType.LAMMPS, server, "default").run());
        assertEquals("The command of LAMMPS is not defined.", e.getMessage());
        // Neither refusal leaves a job script in the project folder.
        assertEquals(0, project.getDirectory().list((dir, name) -> name.endsWith(".sh")).length);
    }

    @Test
    void factoryRewritesPathsForTheServer() throws Exception {
        // Model files go into each type's additional folder, the SevenNet one inside a subfolder,
        // to check that the relative part of the path is kept.
        File maceModel = new File(MACEModelType.getAdditionalDirectory(), "my.model");
        File sevenNetModel = new File(SevenNetModelType.getAdditionalDirectory(), "s/m.pt");
        sevenNetModel.getParentFile().mkdirs();
        Files.writeString(maceModel.toPath(), "model");
        Files.writeString(sevenNetModel.toPath(), "model");

        SSHData data = new SSHData();
        data.setWorkDirectory("/w");
        SSHServer server = new SSHServer(data);
        // Where the project's system folder lies under the server's work directory /w.
        String systemOnServer = "/w/" + Environments.getFilePaths().getProjectsName() + "/" + Environments.getFilePaths().getSystemName();

        LMProject project = this.newProject("dump 2 all custom 10 out\\d.lammpstrj id x",
                "pair_style gnnp", "pair_coeff * * mace " + maceModel.getPath() + " Ar");
        LMFXInputFactory factory = new LMFXInputFactory();
        factory.setLinuxServer(true);
        factory.setBinDirectory(server);
        factory.setMACEDirectory(server);
        factory.setSevenNetDirectory(server);
        LMInput input = factory.createInput(project);

        // indexesOfCommand gives the positions of all dump commands; the second is the one added
        // here, whose backslash becomes a slash for the Linux server.
        assertEquals("out/d.lammpstrj", input.getCommand(input.indexesOfCommand("dump")[1]).getValues()[4]);
        // The pair style gets the path of its binary in the server's bin directory added.
        assertArrayEquals(new String[] {"gnnp", "/w/.nanobin3.1/gnnp"}, input.getCommand("pair_style").getValues());
        assertEquals(systemOnServer + "/" + MACEModelType.nameOfAdditionalDirectory() + "/my.model",
                input.getCommand("pair_coeff").getValues()[3]);
        assertEquals(input.toString(), read(project.getDirectory(), "lammps.inp"));
        // The project's own input keeps the local path: the factory rewrites a copy, and that copy
        // is what lammps.inp holds.
        assertEquals(maceModel.getPath(), project.getInput().getCommand("pair_coeff").getValues()[3]);

        project.getInput().removeAllCommands("pair_style");
        project.getInput().removeAllCommands("pair_coeff");
        project.getInput().addCommand("pair_style e3gnn");
        project.getInput().addCommand("pair_coeff * * " + sevenNetModel.getPath() + " Ar");
        input = factory.createInput(project);
        // For e3gnn the model path is the third value, and its subfolder s is kept under the
        // SevenNet folder.
        assertEquals(systemOnServer + "/" + SevenNetModelType.nameOfAdditionalDirectory() + "/s/m.pt",
                input.getCommand("pair_coeff").getValues()[2]);

        // on this machine model paths stay local
        factory.setSevenNetDirectory(SSHServerFactory.getInstance().getDummySSHServer());
        input = factory.createInput(project);
        assertEquals(sevenNetModel.getPath(), input.getCommand("pair_coeff").getValues()[2]);
    }
}
