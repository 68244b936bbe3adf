/*
 * Builds LAMMPS data text from a two-atom cell and checks it as the atom style and the
 * pair-coefficient flag change on one LMData object. It then checks that a rotated cell is written
 * as an axis-aligned box. Every check reads one block of the text through section, so blocks must
 * be separated by one blank line, with a heading block followed by its body.
 */
package jalvazo.input.lammps.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.atoms.model.Cell;

import org.junit.jupiter.api.Test;

class LMDataTest {

    /**
     * Splits the text at blank lines, after turning CRLF into LF, and returns the block after the
     * first one that starts with the title. For "Masses\n\n1 15.999000  # O\n\nAtoms" and the
     * title Masses it returns "1 15.999000  # O". A missing title, or a title in the last block,
     * gives null.
     */
    private static String section(String text, String title) {
        String[] parts = text.replace("\r\n", "\n").split("\n\n");
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].startsWith(title)) {
                return parts[i + 1];
            }
        }
        return null;
    }

    @Test
    void dataFileOfEachAtomStyle() {
        Cell cell = new Cell(new double[][] { { 10, 0, 0 }, { 0, 11, 0 }, { 0, 0, 12 } });
        cell.addAtom("O", 5.0, 5.0, 5.0);
        cell.addAtom("H", 5.757, 5.586, 5.0);
        LMData data = new LMData(cell);
        data.getAtoms().get(0).setQ(-0.5);
        data.getAtomTypes().get(0).setEpsilon(0.01);
        data.getAtomTypes().get(0).setSigma(3.0);
        data.getBondTypes().add(new LMBondType("O-H", 20.0, 0.96));
        data.getBonds().add(new LMBond(1, 1, 2));

        String atomic = data.toString();
        // The header uses the platform line separator, so the expected text is converted the same
        // way.
        assertTrue(atomic.contains("2 atoms\n2 atom types\n".replace("\n", System.lineSeparator())));
        assertTrue(atomic.contains("0.0 11.0000000000 ylo yhi"));
        assertEquals("1 15.999000  # O\n2 1.008000  # H", section(atomic, "Masses"));
        assertEquals("1 1 5.0000000000 5.0000000000 5.0000000000", section(atomic, "Atoms # atomic").split("\\R")[0]);
        // Atomic style leaves out charges, and also the bond already added; the pair flag is still
        // off.
        assertFalse(atomic.contains("Pair Coeffs") || atomic.contains("bonds") || atomic.contains("Bonds"));

        data.setAtomStyle(AtomStyle.CHARGE);
        data.setPairCoeffs(true);
        String charge = data.toString();
        assertEquals("1 1 -0.50000000 5.0000000000 5.0000000000 5.0000000000",
                section(charge, "Atoms # charge").split("\\R")[0]);
        assertEquals("1 0.0100000000 3.0000000000  # O", section(charge, "Pair Coeffs").split("\\R")[0]);
        assertFalse(charge.contains("Bonds"));

        data.setAtomStyle(AtomStyle.FULL);
        data.getAtoms().get(1).setMol(3);
        String full = data.toString();
        assertTrue(full.contains("1 bonds" + System.lineSeparator() + "1 bond types"));
        // Full style puts the molecule id after the atom id: id 2, molecule 3, type 2, charge 0,
        // since only the first atom got a charge.
        assertEquals("2 3 2 0.00000000 5.7570000000 5.5860000000 5.0000000000",
                section(full, "Atoms # full").split("\\R")[1]);
        assertEquals("1 20.0000000000 0.9600000000  # O-H", section(full, "Bond Coeffs").trim());
        assertEquals("1 1 1 2", section(full, "Bonds").trim());
    }

    @Test
    void rotatedCellBecomesRestrictedTriclinicBox() {
        // The cell is 4 by 2 by 3, turned by 0.4 rad about z. Because a and b stay perpendicular,
        // the box has no tilt, and the atom at a + b lands at x 4, y 2.
        double c = Math.cos(0.4);
        double s = Math.sin(0.4);
        Cell cell = new Cell(new double[][] { { 4 * c, 4 * s, 0 }, { -2 * s, 2 * c, 0 }, { 0, 0, 3 } });
        cell.addAtom("Ar", 4 * c - 2 * s, 4 * s + 2 * c, 1.5);
        String text = new LMData(cell).toString();
        assertTrue(text.contains("0.0 4.0000000000 xlo xhi"));
        assertTrue(text.contains("0.0 2.0000000000 ylo yhi"));
        assertFalse(text.contains("xy xz yz"));
        assertEquals("1 1 4.0000000000 2.0000000000 1.5000000000",
                section(text, "Atoms # atomic").split("\\R")[0]);
    }
}
