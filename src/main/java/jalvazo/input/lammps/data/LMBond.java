/*
 * A bond term: its type and the ids of its two atoms.
 */
package jalvazo.input.lammps.data;

public class LMBond extends LMTerm {

    public LMBond(int type, int atom1, int atom2) {
        super(type, atom1, atom2);
    }
}
