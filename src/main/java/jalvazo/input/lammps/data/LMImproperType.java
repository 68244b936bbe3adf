/*
 * An improper type whose two coefficients are stored in the order K, chi0.
 */
package jalvazo.input.lammps.data;

/**
 * Style harmonic: K (energy/radian^2) and chi0 (degrees).
 */
public class LMImproperType extends LMTermType {

    public LMImproperType(String comment, double k, double chi0) {
        super(comment, k, chi0);
    }
}
