/*
 * Checks that LMInput places each command by its key in the order LAMMPS reads them, whatever
 * order they are added in, while commands with the same key keep their insertion order. It also
 * checks lookup and removal by key or predicate, that an edited copy leaves its source unchanged,
 * and that a quoted path counts as one value.
 */
package jalvazo.input.lammps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LMInputTest {

    /**
     * Collects the key of each command in index order.
     */
    private static List<String> keys(LMInput input) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < input.numCommands(); i++) {
            keys.add(input.getCommand(i).getKey());
        }
        return keys;
    }

    @Test
    void commandsLandWhereLammpsNeedsThemWhateverTheOrder() {
        LMInput input = new LMInput(null, null);
        input.addCommand("run 100");
        input.addCommand("pair_coeff * * Cu_u3.eam");
        input.addCommand("fix 1 all nve");
        input.addCommand("read_data lammps.data");
        input.addCommand("pair_style eam");
        input.addCommand("units metal");
        input.addCommand("dump 1 all atom 10 a.lammpstrj");
        input.addCommand("atom_style atomic");
        input.addCommand("dump 2 all atom 10 b.lammpstrj");
        // Added in a scrambled order, the commands come out in the fixed order. The two dumps keep
        // their order, 1 then 2.
        assertEquals(List.of("units", "atom_style", "pair_style", "read_data", "pair_coeff", "fix", "dump", "dump",
                "run"), keys(input));

        // the editor's way of switching: remove every command of a key, then add the new one
        input.removeAllCommands("units");
        // The re-added units lands after atom_style rather than first, so placement depends on the
        // commands already present.
        input.addCommand("units real");
        input.removeAllCommands("pair_style");
        input.addCommand("pair_style lj/cut/coul/long 10.0");
        assertEquals(List.of("atom_style", "units", "pair_style", "read_data"), keys(input).subList(0, 4));
        // getValue returns the first value after the key.
        assertEquals("lj/cut/coul/long", input.getCommand("pair_style").getValue());

        // With atom_style at 0 through fix at 5, the dumps sit at 6 and 7. getCommand with a key
        // returns the first match.
        assertArrayEquals(new int[] { 6, 7 }, input.indexesOfCommand("dump"));
        assertEquals("1", input.getCommand("dump").getValue());
        // A missing key gives -1 and null rather than an exception.
        assertEquals(-1, input.indexOfCommand("kspace_style"));
        assertNull(input.getCommand("kspace_style"));

        // getValues leaves out the key, so index 2 of "fix 1 all nve" is "nve".
        input.removeAllCommands(cmd -> "fix".equals(cmd.getKey()) && "nve".equals(cmd.getValues()[2]));
        input.removeAllCommands("dump");
        assertEquals(List.of("atom_style", "units", "pair_style", "read_data", "pair_coeff", "run"), keys(input));
    }

    @Test
    void copyIsEditedAloneAsTheInputFactoryDoes() {
        LMInput input = new LMInput(null, null);
        input.addCommand("read_data data.lammps");
        input.addCommand("dump 1 all atom 10 temp\\dump.lammpstrj");

        LMInput copy = input.copy();
        int index = copy.indexOfCommand("dump");
        LMCommand command = copy.getCommand(index);
        String[] values = command.getValues();
        // Index 4 of the dump's values is the file path, and its backslash is turned into a slash.
        values[4] = values[4].replace('\\', '/');
        // Removing and then adding at the same index keeps the dump in its place.
        copy.removeCommand(index);
        copy.addCommand(index, new LMCommand(command.getKey(), values));
        copy.removeCommand(copy.indexOfCommand("read_data"));
        copy.addCommand(0, "read_data lammps.data");

        // toString puts each command on its own line, ending every line, including the last, with
        // the line separator.
        assertEquals("read_data lammps.data" + System.lineSeparator() + "dump 1 all atom 10 temp/dump.lammpstrj"
                + System.lineSeparator(), copy.toString());
        // The source still holds its original read_data and backslash path.
        assertEquals("read_data data.lammps" + System.lineSeparator() + "dump 1 all atom 10 temp\\dump.lammpstrj"
                + System.lineSeparator(), input.toString());
    }

    @Test
    void quotedPathIsOneValue() {
        LMCommand command = new LMCommand("pair_coeff * * orb path \"/m dir/x.ckpt\" H O");
        // The seven values after the key are the two stars, orb, path, the quoted path, H and O.
        // The path is stored without its quotes, and toString puts them back.
        assertEquals("/m dir/x.ckpt", command.getValues()[4]);
        assertEquals(7, command.getValues().length);
        assertEquals("pair_coeff * * orb path \"/m dir/x.ckpt\" H O", command.toString());
    }
}
