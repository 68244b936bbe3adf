/*
 * Assigns OPLS-AA parameters to a cell's atoms by table lookup, from a shared table read once.
 * resolve derives each atom's neighbours from the cell's bonds and picks each atom's type from its
 * element and bonded elements. It then lists every bond, angle and dihedral, groups them by the
 * classes of their atoms, and checks that every group has parameters. Only after all checks pass
 * does writeData replace the types, charges, molecules and bonded terms of the data and send a
 * REFRESHED event. The data's atoms must match the cell's atoms one for one, in order.
 */
package jalvazo.input.lammps.forcefield;

import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Cell;
import jalvazo.input.lammps.data.LMAngle;
import jalvazo.input.lammps.data.LMAngleType;
import jalvazo.input.lammps.data.LMAtom;
import jalvazo.input.lammps.data.LMAtomType;
import jalvazo.input.lammps.data.LMAtomTypesEvent;
import jalvazo.input.lammps.data.LMBond;
import jalvazo.input.lammps.data.LMBondType;
import jalvazo.input.lammps.data.LMData;
import jalvazo.input.lammps.data.LMDihedral;
import jalvazo.input.lammps.data.LMDihedralType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assigns OPLS-AA to the atoms of a cell: atom types (from the elements bonded to each atom),
 * charges, Lennard-Jones parameters, molecules, and the bond, angle and dihedral terms, all from
 * the table oplsaa.txt in metal units. The data is changed only when every atom and term has its
 * parameters there.
 */
public class FFResolver {

    /**
     * Type lines of the table, each split into at most ten fields. Null until loadTable has run,
     * then shared by all instances.
     */
    private static List<String[]> typeLines = null;

    /**
     * Bonded parameters, keyed by the direction-independent class key from key(); values are kept
     * in table order.
     */
    private static Map<String, double[]> termParams = null;

    private final Cell cell;

    private final LMData data;

    public FFResolver(Cell cell, LMData data) {
        this.cell = cell;
        this.data = data;
    }

    /**
     * Synchronized, so two threads cannot load the table at once. Both static fields are assigned
     * only after the whole table is read, so a failed read leaves them null and the next call
     * tries again.
     */
    private static synchronized void loadTable() {
        if (typeLines != null) {
            return;
        }

        List<String[]> types = new ArrayList<>();
        Map<String, double[]> params = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                FFResolver.class.getResourceAsStream("oplsaa.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines whose first word is neither type nor a term kind, comments included, are
                // skipped.
                String[] words = line.trim().split("\\s+");
                if ("type".equals(words[0])) {
                    // The limit of ten keeps the last field whole, blanks and all. The fields used
                    // are 1 type name, 2 element, 3 bonded elements, 4 via, 5 class, 6 charge, 7
                    // sigma, 8 epsilon and 9 the rest.
                    types.add(line.trim().split("\\s+", 10));
                } else if (words[0].equals("bond") || words[0].equals("angle") || words[0].equals("dihedral")) {
                    // A bond names two classes, an angle three and a dihedral four; every word
                    // after them is parsed as a parameter.
                    int num = words[0].equals("bond") ? 2 : (words[0].equals("angle") ? 3 : 4);
                    String[] classes = new String[num];
                    System.arraycopy(words, 1, classes, 0, num);
                    double[] values = new double[words.length - num - 1];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Double.parseDouble(words[num + 1 + i]);
                    }
                    params.put(key(classes), values);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        typeLines = types;
        termParams = params;
    }

    /**
     * The classes joined by '-', read in the direction that sorts first, so a term and its
     * reverse share a key.
     */
    private static String key(String... classes) {
        String forward = String.join("-", classes);
        List<String> reversed = new ArrayList<>(List.of(classes));
        Collections.reverse(reversed);
        String backward = String.join("-", reversed);
        // Example: HC-CT-OH against OH-CT-HC keeps HC-CT-OH, so a term read the other way yields
        // the same key.
        return forward.compareTo(backward) <= 0 ? forward : backward;
    }

    /**
     * False, leaving the data as it was, when some atom, bond, angle or dihedral is not in the
     * table.
     */
    public boolean resolve() {
        loadTable();

        int num = this.cell.numAtoms();
        List<LMAtom> atoms = this.data.getAtoms();
        // A cell with no atoms, or data whose atom count differs from the cell's, fails before
        // anything is matched.
        if (num < 1 || atoms.size() != num) {
            return false;
        }

        List<List<Integer>> neighbours = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            neighbours.add(new ArrayList<>());
        }
        // Bond entries are taken as pairs of 0-based atom indexes into the cell, and each is added
        // to both atoms' lists.
        for (int[] bond : this.cell.getBonds()) {
            neighbours.get(bond[0]).add(bond[1]);
            neighbours.get(bond[1]).add(bond[0]);
        }

        String[] bonded = new String[num];
        for (int i = 0; i < num; i++) {
            List<String> elements = new ArrayList<>();
            for (int j : neighbours.get(i)) {
                elements.add(this.cell.getElement(j));
            }
            // Sorting makes the string independent of bond order: a carbon bonded to H, O, H, H
            // gets HHHO.
            elements.sort(null);
            bonded[i] = String.join("", elements);
        }

        String[][] types = new String[num][];
        String[] classes = new String[num];
        for (int i = 0; i < num; i++) {
            for (String[] line : typeLines) {
                String via = line[4];
                // A via of - or * matches any atom. Otherwise the atom needs exactly one
                // neighbour, whose own bonded string equals via, which tells apart atoms such as
                // hydrogens by what their partner is bonded to.
                boolean viaMatched = "-".equals(via) || "*".equals(via)
                        || (neighbours.get(i).size() == 1 && via.equals(bonded[neighbours.get(i).get(0)]));
                if (line[2].equals(this.cell.getElement(i)) && line[3].equals(bonded[i]) && viaMatched) {
                    types[i] = line;
                    classes[i] = line[5];
                    // The first matching line wins, so table order sets the priority between lines
                    // that could both match.
                    break;
                }
            }

            if (types[i] == null) {
                // Returning here, before writeData, leaves the data untouched.
                return false;
            }
        }

        Map<String, List<int[]>> bonds = new LinkedHashMap<>();
        Map<String, List<int[]>> angles = new LinkedHashMap<>();
        Map<String, List<int[]>> dihedrals = new LinkedHashMap<>();
        for (int j = 0; j < num; j++) {
            List<Integer> nbs = neighbours.get(j);
            for (int a = 0; a < nbs.size(); a++) {
                int k = nbs.get(a);
                // j < k visits each bond once. Dihedrals are built with that bond as the central
                // one, so each dihedral is also found once.
                if (j < k) {
                    addTerm(bonds, classes, j, k);
                    for (int i : nbs) {
                        for (int l : neighbours.get(k)) {
                            // Excluding l == i skips the paths that would close a three-atom ring.
                            if (i != k && l != j && l != i) {
                                addTerm(dihedrals, classes, i, j, k, l);
                            }
                        }
                    }
                }

                // Each unordered pair of j's neighbours gives one angle with j in the middle.
                for (int b = a + 1; b < nbs.size(); b++) {
                    addTerm(angles, classes, k, j, nbs.get(b));
                }
            }
        }

        List<String> keys = new ArrayList<>(bonds.keySet());
        keys.addAll(angles.keySet());
        keys.addAll(dihedrals.keySet());
        // A term class missing from the table fails the whole call, again before the data is
        // touched.
        if (!termParams.keySet().containsAll(keys)) {
            return false;
        }

        this.writeData(types, this.moleculesOf(neighbours), bonds, angles, dihedrals);
        return true;
    }

    private static void addTerm(Map<String, List<int[]>> terms, String[] classes, int... atoms) {
        String[] names = new String[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            names[i] = classes[atoms[i]];
        }
        // Grouping by key in a LinkedHashMap numbers the types in order of first appearance, and a
        // term and its reverse share a group.
        terms.computeIfAbsent(key(names), k -> new ArrayList<>()).add(atoms);
    }

    /**
     * The 1-based molecule of each atom: the connected groups of bonded atoms.
     */
    private int[] moleculesOf(List<List<Integer>> neighbours) {
        int[] mols = new int[neighbours.size()];
        int numMols = 0;
        for (int i = 0; i < mols.length; i++) {
            if (mols[i] > 0) {
                continue;
            }

            numMols++;
            // Depth-first fill with an explicit stack: atoms 0 and 1 bonded, with 2 alone, give
            // molecules 1, 1, 2.
            List<Integer> stack = new ArrayList<>(List.of(i));
            mols[i] = numMols;
            while (!stack.isEmpty()) {
                for (int j : neighbours.get(stack.remove(stack.size() - 1))) {
                    if (mols[j] == 0) {
                        mols[j] = numMols;
                        stack.add(j);
                    }
                }
            }
        }

        return mols;
    }

    private void writeData(String[][] types, int[] mols, Map<String, List<int[]>> bonds,
            Map<String, List<int[]>> angles, Map<String, List<int[]>> dihedrals) {
        List<LMAtomType> atomTypes = this.data.getAtomTypes();
        // Types are rebuilt from scratch, one per distinct type name in order of first use,
        // replacing the per-element types.
        atomTypes.clear();
        List<String> typeNames = new ArrayList<>();
        List<LMAtom> atoms = this.data.getAtoms();
        for (int i = 0; i < types.length; i++) {
            String[] line = types[i];
            if (!typeNames.contains(line[1])) {
                typeNames.add(line[1]);
                // The comment combines the type name, the class and the table's remaining text.
                LMAtomType atomType = new LMAtomType(line[2], line[1] + " " + line[5] + " " + line[9],
                        ElementUtil.getAtomicMass(line[2]));
                atomType.setCharge(Double.parseDouble(line[6]));
                // The table gives sigma before epsilon; the data file writes them the other way
                // round.
                atomType.setSigma(Double.parseDouble(line[7]));
                atomType.setEpsilon(Double.parseDouble(line[8]));
                atomTypes.add(atomType);
            }

            LMAtom atom = atoms.get(i);
            atom.setType(typeNames.indexOf(line[1]) + 1);
            atom.setQ(Double.parseDouble(line[6]));
            atom.setMol(mols[i]);
        }

        // All bonded lists are cleared, impropers included, and impropers are not refilled here.
        this.data.getBonds().clear();
        this.data.getBondTypes().clear();
        this.data.getAngles().clear();
        this.data.getAngleTypes().clear();
        this.data.getDihedrals().clear();
        this.data.getDihedralTypes().clear();
        this.data.getImpropers().clear();
        this.data.getImproperTypes().clear();

        int type = 0;
        for (Map.Entry<String, List<int[]>> entry : bonds.entrySet()) {
            // A value is present for every key, as resolve checked. Bonds and angles read two
            // values and dihedrals four.
            double[] p = termParams.get(entry.getKey());
            this.data.getBondTypes().add(new LMBondType(entry.getKey(), p[0], p[1]));
            type++;
            for (int[] a : entry.getValue()) {
                this.data.getBonds().add(new LMBond(type, a[0] + 1, a[1] + 1));
            }
        }

        type = 0;
        for (Map.Entry<String, List<int[]>> entry : angles.entrySet()) {
            double[] p = termParams.get(entry.getKey());
            this.data.getAngleTypes().add(new LMAngleType(entry.getKey(), p[0], p[1]));
            type++;
            for (int[] a : entry.getValue()) {
                this.data.getAngles().add(new LMAngle(type, a[0] + 1, a[1] + 1, a[2] + 1));
            }
        }

        type = 0;
        for (Map.Entry<String, List<int[]>> entry : dihedrals.entrySet()) {
            double[] p = termParams.get(entry.getKey());
            this.data.getDihedralTypes().add(new LMDihedralType(entry.getKey(), p[0], p[1], p[2], p[3]));
            type++;
            for (int[] a : entry.getValue()) {
                this.data.getDihedrals().add(new LMDihedral(type, a[0] + 1, a[1] + 1, a[2] + 1, a[3] + 1));
            }
        }

        this.data.atomTypesWereChanged(new LMAtomTypesEvent(LMAtomTypesEvent.EventType.REFRESHED));
    }
}
