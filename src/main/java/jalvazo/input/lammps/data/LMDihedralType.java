/*
 * A dihedral type holding the four OPLS coefficients K1 to K4 in order.
 */
package jalvazo.input.lammps.data;

/**
 * Style opls: K1, K2, K3 and K4 (energy).
 */
public class LMDihedralType extends LMTermType {

    public LMDihedralType(String comment, double k1, double k2, double k3, double k4) {
        super(comment, k1, k2, k3, k4);
    }
}
