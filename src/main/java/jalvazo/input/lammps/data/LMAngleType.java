/*
 * An angle type whose two coefficients are stored in the order K, theta0.
 */
package jalvazo.input.lammps.data;

/**
 * Style harmonic: K (energy/radian^2) and theta0 (degrees).
 */
public class LMAngleType extends LMTermType {

    public LMAngleType(String comment, double k, double theta0) {
        super(comment, k, theta0);
    }
}
