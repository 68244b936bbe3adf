/*
 * Mutable record of one atom of the data file. Molecule and charge start at 0 and are filled in
 * later, while the position is copied once and then read by the data file writer.
 */
package jalvazo.input.lammps.data;

/**
 * An atom of the data file: its 1-based type, molecule, charge and position in the LAMMPS box.
 */
public class LMAtom {

    private int type;

    private int mol;

    private double q;

    private final double[] position;

    public LMAtom(int type, double[] position) {
        this.type = type;
        this.mol = 0;
        this.q = 0.0;
        this.position = position.clone();
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMol() {
        return this.mol;
    }

    public void setMol(int mol) {
        this.mol = mol;
    }

    public double getQ() {
        return this.q;
    }

    public void setQ(double q) {
        this.q = q;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    double[] getPosition() {
        return this.position;
    }
}
