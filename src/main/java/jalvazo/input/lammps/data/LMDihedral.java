/*
 * A dihedral term: its type and four atom ids along the chain.
 */
package jalvazo.input.lammps.data;

public class LMDihedral extends LMTerm {

    public LMDihedral(int type, int atom1, int atom2, int atom3, int atom4) {
        super(type, atom1, atom2, atom3, atom4);
    }
}
