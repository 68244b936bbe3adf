/*
 * Builds the argument list that launches LAMMPS from a stored command and a process count, and
 * prefixes mpirun when more than one process is asked for.
 */
package jalvazo.run.lammps;

/**
 * The words of a LAMMPS command line, run on one or more processes.
 */
public final class LMRunningCommand {

    private LMRunningCommandType commandType;

    private int process;

    public LMRunningCommand(LMRunningCommandType commandType) {
        this.commandType = commandType;
        this.process = 1;
    }

    public void setProcess(int process) {
        // Zero or negative counts become 1, so no mpirun prefix is added.
        this.process = Math.max(process, 1);
    }

    /**
     * The command split into words, null when it is not set. With more than one process the
     * mpirun command (plain "mpirun" when unset) and "-np N" come first.
     */
    public String[] getCommand(boolean unix) {
        String command = unix ? this.commandType.getUnixCommand() : this.commandType.getCommand();
        if (command == null || command.isEmpty()) {
            return null;
        }

        if (this.process > 1) {
            LMRunningCommandType mpiType = LMRunningCommandType.MPIRUN;
            String mpirun = unix ? mpiType.getUnixCommand() : mpiType.getCommand();
            mpirun = (mpirun == null || mpirun.isEmpty()) ? "mpirun" : mpirun;
            // Example: "lmp -in lammps.inp" with 4 processes and no MPI command set becomes
            // "mpirun -np 4 lmp -in lammps.inp", which is then split on whitespace.
            command = mpirun + " -np " + this.process + " " + command;
        }

        return command.split("\\s+");
    }
}
