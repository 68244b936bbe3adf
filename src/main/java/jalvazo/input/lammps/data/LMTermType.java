/*
 * Immutable base of the bonded term types. Subclasses fix the number and order of the
 * coefficients, which LMData writes after the type number and before the comment.
 */
package jalvazo.input.lammps.data;

/**
 * The coefficients of a bonded term type, in the order of its LAMMPS style, and a comment naming it.
 */
public abstract class LMTermType {

    private final String comment;

    private final double[] coeffs;

    protected LMTermType(String comment, double... coeffs) {
        this.comment = comment;
        this.coeffs = coeffs.clone();
    }

    public String getComment() {
        return this.comment;
    }

    public double[] getCoeffs() {
        return this.coeffs.clone();
    }
}
