/*
 * A bond type whose two coefficients are stored in the order K, r0.
 */
package jalvazo.input.lammps.data;

/**
 * Style harmonic: K (energy/distance^2) and r0 (distance).
 */
public class LMBondType extends LMTermType {

    public LMBondType(String comment, double k, double r0) {
        super(comment, k, r0);
    }
}
