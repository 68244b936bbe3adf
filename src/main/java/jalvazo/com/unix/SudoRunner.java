/*
 * Runs one shell command under sudo as a child process. The password, if set, is written to sudo's
 * standard input and the stream is then closed, and all output is thrown away. run waits up to the
 * given time and kills the process on timeout or interruption.
 */
package jalvazo.com.unix;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs a shell command as root through "sudo -S", handing the password on the standard input.
 */
public class SudoRunner {

    private final String command;

    private final long timeMillis;

    /**
     * Stays null until setPassword is called; while it is null nothing is written and the input is
     * simply closed.
     */
    private String password;

    /**
     * The command is run by "sh -c"; it is stopped after timeMillis.
     */
    public SudoRunner(String command, long timeMillis) {
        this.command = command;
        this.timeMillis = timeMillis;
        this.password = null;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * True when the command ends within the time with exit code 0.
     */
    public boolean run() {
        // A null or blank command returns false without starting any process.
        if (this.command == null || this.command.trim().isEmpty()) {
            return false;
        }

        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder("sudo", "-S", "-p", "", "sh", "-c", this.command);
            // Error output is merged with the standard output and both are discarded, so a command
            // that prints a lot cannot block on a full pipe while run waits.
            builder.redirectErrorStream(true);
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            process = builder.start();

            // Closing the stream at the end of this try gives sudo end of input after the single
            // password line.
            try (OutputStream stream = process.getOutputStream()) {
                if (this.password != null) {
                    stream.write((this.password + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // sudo may end (no password needed, or refused) before reading it
            }

            // On timeout the process is killed and the result is false, whatever the command would
            // have returned.
            if (!process.waitFor(this.timeMillis, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
