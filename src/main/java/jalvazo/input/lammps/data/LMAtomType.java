/*
 * Mutable record of an atom type. Name, comment and mass are fixed, while charge, epsilon and
 * sigma start at zero and are set afterwards, as FFResolver does from its table.
 */
package jalvazo.input.lammps.data;

/**
 * An atom type: its element name, a comment (the force-field type it stands for), mass, charge
 * and Lennard-Jones epsilon and sigma (in the units of the input).
 */
public class LMAtomType {

    private final String name;

    /**
     * May be null; the Pair Coeffs section then labels the type with its name instead.
     */
    private final String comment;

    private final double mass;

    private double charge;

    /**
     * Written before sigma in each Pair Coeffs line.
     */
    private double epsilon;

    private double sigma;

    public LMAtomType(String name, String comment, double mass) {
        this.name = name;
        this.comment = comment;
        this.mass = mass;
        this.charge = 0.0;
        this.epsilon = 0.0;
        this.sigma = 0.0;
    }

    public String getName() {
        return this.name;
    }

    public String getComment() {
        return this.comment;
    }

    public double getMass() {
        return this.mass;
    }

    public double getCharge() {
        return this.charge;
    }

    public void setCharge(double charge) {
        this.charge = charge;
    }

    public double getEpsilon() {
        return this.epsilon;
    }

    public void setEpsilon(double epsilon) {
        this.epsilon = epsilon;
    }

    public double getSigma() {
        return this.sigma;
    }

    public void setSigma(double sigma) {
        this.sigma = sigma;
    }
}
