/*
 * Places small molecules in one cubic cell, runs FFResolver on the LMData built from it, and
 * checks the OPLS-AA typing. The checks cover per-atom charges, the counts of bonded terms, the
 * order and parameters of the atom types, and the event sent to listeners. A second case shows
 * that resolve returns false and changes nothing when one atom has no entry in the table.
 */
package jalvazo.input.lammps.forcefield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.atoms.model.Cell;
import jalvazo.input.lammps.data.LMAtom;
import jalvazo.input.lammps.data.LMAtomTypesEvent;
import jalvazo.input.lammps.data.LMData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class FFResolverTest {

    private static final String WATER = "O 0 0 0 H 0.757 0.586 0 H -0.757 0.586 0";

    private static final String METHANE = "C 0 0 0 H 0.629 0.629 0.629 H -0.629 -0.629 0.629 H -0.629 0.629 -0.629"
            + " H 0.629 -0.629 -0.629";

    private static final String ETHANOL = "C -1.188 -0.383 0 C 0.018 0.523 0 O 1.164 -0.328 0 H -2.106 0.211 0"
            + " H -1.171 -1.028 0.880 H -1.171 -1.028 -0.880 H 0.006 1.172 0.883 H 0.006 1.172 -0.883 H 1.961 0.223 0";

    /**
     * Each string holds groups of four words: element, then x y z. Molecule m is shifted by 8m + 5
     * along x and by 5 along y and z. The second water's O thus lands at (13, 5, 5), and the
     * molecules stay apart in the 30 Å box.
     */
    private static Cell cell(String... molecules) {
        Cell cell = new Cell(new double[][] { { 30, 0, 0 }, { 0, 30, 0 }, { 0, 0, 30 } });
        for (int m = 0; m < molecules.length; m++) {
            String[] w = molecules[m].split(" ");
            for (int i = 0; i < w.length; i += 4) {
                cell.addAtom(w[i], Double.parseDouble(w[i + 1]) + 8 * m + 5, Double.parseDouble(w[i + 2]) + 5,
                        Double.parseDouble(w[i + 3]) + 5);
            }
        }
        return cell;
    }

    @Test
    void typesWaterMethaneAndEthanol() {
        Cell cell = cell(WATER, WATER, METHANE, ETHANOL);
        LMData data = new LMData(cell);
        List<LMAtomTypesEvent> events = new ArrayList<>();
        // The listener is added before resolve, so the events list holds what resolve sends.
        data.addOnAtomTypesChanged(events::add);

        assertTrue(new FFResolver(cell, data).resolve());

        Map<Integer, Double> charges = new TreeMap<>();
        for (LMAtom atom : data.getAtoms()) {
            // Summing charges by molecule id shows that molecules are numbered 1 to 4 in the order
            // placed, and that each one is neutral.
            charges.merge(atom.getMol(), atom.getQ(), Double::sum);
            // Each atom's charge equals that of its type; getType is 1-based, hence the minus one.
            assertEquals(data.getAtomTypes().get(atom.getType() - 1).getCharge(), atom.getQ());
        }
        assertEquals(List.of(1, 2, 3, 4), new ArrayList<>(charges.keySet()));
        charges.values().forEach(q -> assertEquals(0.0, q, 1e-9));

        // 2 x water (2 bonds, 1 angle), methane (4, 6), ethanol (8, 13, 12 dihedrals)
        assertEquals(2 * 2 + 4 + 8, data.getBonds().size());
        assertEquals(2 * 1 + 6 + 13, data.getAngles().size());
        assertEquals(12, data.getDihedrals().size());
        assertEquals(4, data.getDihedralTypes().size());

        List<String> comments = new ArrayList<>();
        data.getAtomTypes().forEach(type -> comments.add(type.getComment().split(" ")[0]));
        // Types follow first appearance: water O and H, methane C and H, then the ethanol types.
        assertEquals(List.of("opls_111", "opls_112", "opls_138", "opls_140", "opls_135", "opls_157", "opls_154",
                "opls_155"), comments);
        // The third type takes its epsilon and sigma from the table.
        assertEquals(0.0028620, data.getAtomTypes().get(2).getEpsilon(), 1e-7);
        assertEquals(3.5, data.getAtomTypes().get(2).getSigma());
        assertEquals(LMAtomTypesEvent.EventType.REFRESHED, events.get(0).getEventType());
    }

    @Test
    void atomOutsideTheTableLeavesTheDataAlone() {
        // The second molecule has a nitrogen, which the table does not cover.
        Cell cell = cell(WATER, "N 0 0 0 H 0.94 0.33 0 H -0.47 0.33 0.81 H -0.47 0.33 -0.81");
        LMData data = new LMData(cell);
        String before = data.toString();

        assertFalse(new FFResolver(cell, data).resolve());
        // Comparing the whole text shows that resolve left every section untouched, not only the
        // bonds.
        assertEquals(before, data.toString());
        assertTrue(data.getBonds().isEmpty());
    }
}
