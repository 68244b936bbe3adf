/*
 * An angle term: its type and three atom ids, with the apex in the middle.
 */
package jalvazo.input.lammps.data;

public class LMAngle extends LMTerm {

    public LMAngle(int type, int atom1, int atom2, int atom3) {
        super(type, atom1, atom2, atom3);
    }
}
