/*
 * Immutable base of the bonded terms. Subclasses fix how many atom ids are passed, and the ids
 * array is copied both in and out.
 */
package jalvazo.input.lammps.data;

/**
 * A bonded term of the data file (bond, angle, dihedral or improper): its 1-based type and the
 * 1-based ids of its atoms.
 */
public abstract class LMTerm {

    private final int type;

    private final int[] atoms;

    protected LMTerm(int type, int... atoms) {
        this.type = type;
        this.atoms = atoms.clone();
    }

    public int getType() {
        return this.type;
    }

    public int[] getAtoms() {
        return this.atoms.clone();
    }
}
