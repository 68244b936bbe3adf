/*
 * Read and write access to one stored program command, plus a separate Unix form.
 */
package jalvazo.run;

/**
 * A command of a calculation program, kept in the application properties.
 */
public interface RunningCommandType {

    public String getCommand();

    /**
     * The command to use on a Unix host.
     */
    public String getUnixCommand();

    public void setCommand(String command);
}
