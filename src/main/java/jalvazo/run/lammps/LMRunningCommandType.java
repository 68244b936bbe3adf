/*
 * Lists the LAMMPS run commands, each tied to a property key under which its command line is
 * stored in the environment properties. The getters read that text and trim it, and setCommand
 * stores trimmed text or removes the key when the text is blank.
 */
package jalvazo.run.lammps;

import jalvazo.com.env.Environments;
import jalvazo.run.RunningCommandType;

public enum LMRunningCommandType implements RunningCommandType {

    MPIRUN("command_mpirun_lm"),

    LAMMPS("command_lammps"),

    LAMMPS_GPU("command_lammps_gpu"),

    LAMMPS_GNNP("command_lammps_gnnp"),

    LAMMPS_SEVENNET("command_lammps_sevennet");

    private String propKey;

    private LMRunningCommandType(String propKey) {
        this.propKey = propKey;
    }

    @Override
    public String getCommand() {
        String command = Environments.getProp().getProperty(this.propKey);
        return command == null ? null : command.trim();
    }

    @Override
    public String getUnixCommand() {
        String command = Environments.getProp().getUnixProperty(this.propKey);
        return command == null ? null : command.trim();
    }

    @Override
    public void setCommand(String command) {
        // A blank command removes the key instead of storing an empty one, so getCommand then
        // returns null.
        if (command == null || command.trim().isEmpty()) {
            Environments.getProp().removeProperty(this.propKey);
        } else {
            Environments.getProp().setProperty(this.propKey, command.trim());
        }
    }
}
