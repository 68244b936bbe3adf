/*
 * Holds an ordered list of LAMMPS commands together with the data file they read and the folder
 * they run in. addCommand without an index puts each command into its stage, so settings, styles,
 * read_data, coefficients, other commands and run or minimize come out in a valid order whatever
 * order they were added in. toString renders a copy and adds the styles and k-space solver that
 * the data or pair style needs. Changes to the list notify no one; only reload calls the
 * listeners.
 */
package jalvazo.input.lammps;

import jalvazo.input.lammps.data.AtomStyle;
import jalvazo.input.lammps.data.LMData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The commands of a LAMMPS input, with the data file they read and the folder they run in.
 * toString() gives the input file.
 */
public class LMInput {

    /**
     * The keys of each stage, in the order LAMMPS needs them: the system settings, the styles
     * (which a data file with coefficient sections needs before it), the data, the coefficients,
     * then any other command, and the run last.
     */
    private static final List<List<String>> STAGES = List.of(
            List.of("units", "dimension", "boundary", "atom_style", "atom_modify", "newton", "processors"),
            List.of("pair_style", "bond_style", "angle_style", "dihedral_style", "improper_style",
                    "kspace_style", "special_bonds"),
            List.of("read_data", "read_restart"),
            List.of("pair_coeff", "pair_modify", "bond_coeff", "angle_coeff", "dihedral_coeff",
                    "improper_coeff", "kspace_modify", "mass"));

    /**
     * Stage numbers past the listed ones: 4 for any key not listed, and 5 for run and minimize.
     */
    private static final int STAGE_OTHER = STAGES.size();

    private static final int STAGE_RUN = STAGE_OTHER + 1;

    private final File directory;

    private final LMData data;

    private final List<LMCommand> commands;

    /**
     * Called by reload with this input, in the order they were added.
     */
    private final List<Consumer<LMInput>> onCommandsRefreshed;

    public LMInput(File directory, LMData data) {
        this.directory = directory;
        this.data = data;
        this.commands = new ArrayList<>();
        this.onCommandsRefreshed = new ArrayList<>();
    }

    public File getDirectory() {
        return this.directory;
    }

    public LMData getData() {
        return this.data;
    }

    public int numCommands() {
        return this.commands.size();
    }

    public LMCommand getCommand(int index) {
        // Out-of-range indexes, including the -1 from indexOfCommand, give null, so
        // getCommand(key) needs no separate check.
        return (index >= 0 && index < this.commands.size()) ? this.commands.get(index) : null;
    }

    /**
     * The first command of the key, or null.
     */
    public LMCommand getCommand(String key) {
        return this.getCommand(this.indexOfCommand(key));
    }

    public int indexOfCommand(String key) {
        int[] indexes = this.indexesOfCommand(key);
        return indexes.length > 0 ? indexes[0] : -1;
    }

    public int[] indexesOfCommand(String key) {
        // The buffer is sized as if every command matched and is then trimmed to the matches
        // found; an empty array means the key is absent.
        int[] indexes = new int[this.commands.size()];
        int num = 0;
        for (int i = 0; i < this.commands.size(); i++) {
            if (this.commands.get(i).getKey().equals(key)) {
                indexes[num++] = i;
            }
        }

        return Arrays.copyOf(indexes, num);
    }

    /**
     * Puts the command after the last one of its stage or an earlier stage, whatever the order of
     * the calls.
     */
    public void addCommand(LMCommand command) {
        if (command == null) {
            return;
        }

        int stage = stageOf(command.getKey());
        int index = 0;
        // Example: with units (stage 0), pair_style (1) and run (5), adding fix (4) passes the
        // first two and stops at run, giving index 2. Commands of one stage keep the order they
        // were added in.
        while (index < this.commands.size() && stageOf(this.commands.get(index).getKey()) <= stage) {
            index++;
        }

        this.commands.add(index, command);
    }

    public void addCommand(String line) {
        this.addCommand(new LMCommand(line));
    }

    public void addCommand(int index, LMCommand command) {
        if (command != null) {
            // The index is clamped into 0..size, so -3 inserts first and a too-large index
            // appends. This overload ignores the stages.
            this.commands.add(Math.max(0, Math.min(index, this.commands.size())), command);
        }
    }

    public void addCommand(int index, String line) {
        this.addCommand(index, new LMCommand(line));
    }

    public void removeCommand(int index) {
        if (index >= 0 && index < this.commands.size()) {
            this.commands.remove(index);
        }
    }

    public void removeAllCommands(String key) {
        this.removeAllCommands(command -> command.getKey().equals(key));
    }

    public void removeAllCommands(Predicate<LMCommand> predicate) {
        this.commands.removeIf(predicate);
    }

    /**
     * A copy with its own command list; the data and the folder are shared, the listeners are not
     * copied.
     */
    public LMInput copy() {
        LMInput input = new LMInput(this.directory, this.data);
        // The command objects are shared between the two lists. Only the lists are separate, so
        // adding or removing on one leaves the other as it was.
        input.commands.addAll(this.commands);
        return input;
    }

    public void addOnCommandsRefreshed(Consumer<LMInput> listener) {
        if (listener != null) {
            this.onCommandsRefreshed.add(listener);
        }
    }

    /**
     * Tells the listeners that the commands or the data have changed.
     */
    public void reload() {
        // Iterating over a copy lets a listener add listeners during the call without breaking the
        // loop.
        for (Consumer<LMInput> listener : new ArrayList<>(this.onCommandsRefreshed)) {
            listener.accept(this);
        }
    }

    private static int stageOf(String key) {
        if ("run".equals(key) || "minimize".equals(key)) {
            return STAGE_RUN;
        }

        for (int i = 0; i < STAGES.size(); i++) {
            if (STAGES.get(i).contains(key)) {
                return i;
            }
        }

        return STAGE_OTHER;
    }

    /**
     * The input file. The styles that the data's bonds, angles and dihedrals need, the OPLS-AA
     * special bonds, and a k-space solver for a coul/long pair style are added when missing.
     */
    @Override
    public String toString() {
        // Working on a copy keeps the added commands out of this input, so calling toString again
        // gives the same text and the stored list stays as it was built.
        LMInput input = this.copy();

        // Bonded styles are added only for the full style, because LMData writes bonded sections
        // only then; each is added only when the data has terms of that kind.
        if (this.data != null && this.data.getAtomStyle() == AtomStyle.FULL) {
            input.addMissingCommand(!this.data.getBonds().isEmpty(), "bond_style harmonic");
            input.addMissingCommand(!this.data.getAngles().isEmpty(), "angle_style harmonic");
            input.addMissingCommand(!this.data.getDihedrals().isEmpty(), "dihedral_style opls");
            input.addMissingCommand(!this.data.getImpropers().isEmpty(), "improper_style harmonic");
            input.addMissingCommand(!this.data.getBonds().isEmpty(), "special_bonds lj/coul 0.0 0.0 0.5");
        }

        LMCommand pairStyle = input.getCommand("pair_style");
        String pairValue = pairStyle == null ? null : pairStyle.getValue();
        // Only the first value of the first pair_style is checked. lj/cut/coul/long contains
        // coul/long, so pppm is added, and it lands in the styles stage after any styles already
        // there.
        input.addMissingCommand(pairValue != null && pairValue.contains("coul/long"), "kspace_style pppm 1.0e-4");

        StringBuilder builder = new StringBuilder();
        for (LMCommand command : input.commands) {
            builder.append(command).append(System.lineSeparator());
        }

        return builder.toString();
    }

    /**
     * The line is parsed to get its key. Nothing is added when it is not needed, or when a command
     * with that key is already present, whatever that command's values.
     */
    private void addMissingCommand(boolean needed, String line) {
        LMCommand command = new LMCommand(line);
        if (needed && this.getCommand(command.getKey()) == null) {
            this.addCommand(command);
        }
    }
}
