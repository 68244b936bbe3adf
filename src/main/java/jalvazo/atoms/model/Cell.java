/*
 * Holds a periodic cell and finds bonds between its atoms under periodic boundaries. The
 * constructor copies the lattice and inverts it once, and toFractional uses that inverse. getBonds
 * converts every atom to fractional coordinates, takes the nearest periodic image of each pair and
 * compares the distance with the scaled sum of radii from ElementUtil. The bond list is cached,
 * and addAtom drops it so the next getBonds rebuilds it.
 */
package jalvazo.atoms.model;

import jalvazo.atoms.element.ElementUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A periodic cell: three lattice vectors (rows, in angstrom) and atoms, each an element and a
 * Cartesian position. Two atoms are bonded when their nearest periodic images are closer than
 * BOND_SCALE times the sum of their covalent radii.
 */
public class Cell {

    private static final double BOND_SCALE = 1.2;

    private final double[][] lattice;

    private final double[][] inverse;

    private final List<String> elements;

    private final List<double[]> positions;

    private List<int[]> bonds;

    public Cell(double[][] lattice) {
        // The row copies keep later changes to the caller's array from altering the cell.
        this.lattice = new double[][] { lattice[0].clone(), lattice[1].clone(), lattice[2].clone() };
        this.inverse = invert(this.lattice);
        this.elements = new ArrayList<>();
        this.positions = new ArrayList<>();
        this.bonds = null;
    }

    /**
     * Computes the adjugate over the determinant: inv[i][j] is the cofactor of m[j][i], with its
     * sign set by the cyclic index order. When the rows are nearly dependent (|det| below 1e-12)
     * it throws, so a flat cell fails at construction.
     */
    private static double[][] invert(double[][] m) {
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        if (Math.abs(det) < 1.0e-12) {
            throw new IllegalArgumentException("the lattice vectors are not independent.");
        }

        double[][] inv = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                int i1 = (j + 1) % 3;
                int i2 = (j + 2) % 3;
                int j1 = (i + 1) % 3;
                int j2 = (i + 2) % 3;
                inv[i][j] = (m[i1][j1] * m[i2][j2] - m[i1][j2] * m[i2][j1]) / det;
            }
        }

        return inv;
    }

    public double[][] getLattice() {
        return new double[][] { this.lattice[0].clone(), this.lattice[1].clone(), this.lattice[2].clone() };
    }

    public void addAtom(String element, double x, double y, double z) {
        this.elements.add(element);
        this.positions.add(new double[] { x, y, z });
        this.bonds = null;
    }

    public int numAtoms() {
        return this.elements.size();
    }

    public String getElement(int index) {
        return this.elements.get(index);
    }

    public double[] getPosition(int index) {
        return this.positions.get(index).clone();
    }

    /**
     * The position in units of the lattice vectors.
     */
    public double[] toFractional(double[] position) {
        // Solves position = frac times lattice for row vectors, so frac is position times the
        // inverse. Example: for a cubic lattice with 2 Å edges, (1, 0, 0) gives (0.5, 0, 0).
        double[] frac = new double[3];
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                frac[j] += position[i] * this.inverse[i][j];
            }
        }

        return frac;
    }

    /**
     * The pairs of bonded atoms (0-based indexes, the lower first).
     */
    public List<int[]> getBonds() {
        // Returns the cached list itself until addAtom clears it.
        if (this.bonds != null) {
            return this.bonds;
        }

        int num = this.numAtoms();
        double[] radii = new double[num];
        double[][] fracs = new double[num][];
        for (int i = 0; i < num; i++) {
            radii[i] = ElementUtil.getCovalentRadius(this.elements.get(i));
            fracs[i] = this.toFractional(this.positions.get(i));
        }

        this.bonds = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            for (int j = i + 1; j < num; j++) {
                double[] vec = new double[3];
                for (int k = 0; k < 3; k++) {
                    double df = fracs[j][k] - fracs[i][k];
                    // Shifts the difference to the nearest image, within -0.5 to 0.5: fractions
                    // 0.05 and 0.95 give 0.9, which becomes -0.1.
                    df -= Math.rint(df);
                    for (int l = 0; l < 3; l++) {
                        vec[l] += df * this.lattice[k][l];
                    }
                }

                double dist = Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
                // dist > 0 skips atoms at the same spot. Example: two carbons 1.54 Å apart bond,
                // since 1.2 × (0.76 + 0.76) = 1.824. A radius of 0.0 adds nothing to the sum, so
                // two such atoms never bond.
                if (dist > 0.0 && dist < BOND_SCALE * (radii[i] + radii[j])) {
                    this.bonds.add(new int[] { i, j });
                }
            }
        }

        return this.bonds;
    }
}
