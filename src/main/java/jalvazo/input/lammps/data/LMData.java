/*
 * Builds and writes a LAMMPS data file for a cell. The constructor converts the lattice into
 * LAMMPS box lengths and tilts, maps every atom into that box, and makes one atom type per element
 * in order of first appearance. The getters return the live lists, which other code such as
 * FFResolver fills with charges, types and bonded terms. toString renders the file in the current
 * atom style. Listeners hear of force-field and atom-type changes only when setForceField or
 * atomTypesWereChanged is called.
 */
package jalvazo.input.lammps.data;

import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Cell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The LAMMPS data file of a cell: its box, atom types (one per element at first), atoms and, for
 * the full atom style, bonds, angles, dihedrals and impropers with their types. The box is the
 * cell turned into LAMMPS's restricted triclinic form (a along x, b in the xy plane).
 */
public class LMData {

    /**
     * Box lengths lx, ly, lz, then tilts xy, xz, yz; set once in the constructor.
     */
    private final double[] box;

    private String forceField;

    private AtomStyle atomStyle;

    /**
     * Whether toString writes a Pair Coeffs section; off at first.
     */
    private boolean pairCoeffs;

    private final List<LMAtom> atoms;

    private final List<LMAtomType> atomTypes;

    private final List<LMBond> bonds;

    private final List<LMBondType> bondTypes;

    private final List<LMAngle> angles;

    private final List<LMAngleType> angleTypes;

    private final List<LMDihedral> dihedrals;

    private final List<LMDihedralType> dihedralTypes;

    private final List<LMImproper> impropers;

    private final List<LMImproperType> improperTypes;

    private final List<Runnable> onForceFieldChanged;

    private final List<Consumer<LMAtomTypesEvent>> onAtomTypesChanged;

    public LMData(Cell cell) {
        this.forceField = null;
        this.atomStyle = AtomStyle.ATOMIC;
        this.pairCoeffs = false;
        this.atoms = new ArrayList<>();
        this.atomTypes = new ArrayList<>();
        this.bonds = new ArrayList<>();
        this.bondTypes = new ArrayList<>();
        this.angles = new ArrayList<>();
        this.angleTypes = new ArrayList<>();
        this.dihedrals = new ArrayList<>();
        this.dihedralTypes = new ArrayList<>();
        this.impropers = new ArrayList<>();
        this.improperTypes = new ArrayList<>();
        this.onForceFieldChanged = new ArrayList<>();
        this.onAtomTypesChanged = new ArrayList<>();

        // The rows a, b and c of the lattice are projected onto the restricted frame: lx = |a|, xy
        // = b·a / lx, and ly is what remains of |b|. For a cubic cell of side 5, all tilts are 0
        // and lx = ly = lz = 5.
        double[][] lat = cell.getLattice();
        double lx = norm(lat[0]);
        double xy = dot(lat[1], lat[0]) / lx;
        double ly = Math.sqrt(dot(lat[1], lat[1]) - xy * xy);
        double xz = dot(lat[2], lat[0]) / lx;
        // yz is c's component along the new y axis: b·c minus the x part xy·xz, divided by ly; lz
        // then takes what remains of |c|.
        double yz = (dot(lat[1], lat[2]) - xy * xz) / ly;
        double lz = Math.sqrt(dot(lat[2], lat[2]) - xz * xz - yz * yz);
        this.box = new double[] { lx, ly, lz, xy, xz, yz };

        // Element names in order of first appearance. An atom's type is its element's index here
        // plus one, so elements O, H, H give types 1, 2, 2 and two atom types.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cell.numAtoms(); i++) {
            String element = cell.getElement(i);
            if (!names.contains(element)) {
                names.add(element);
                this.atomTypes.add(new LMAtomType(element, null, ElementUtil.getAtomicMass(element)));
            }

            // Fractional coordinates are multiplied by the new box vectors (lx, 0, 0), (xy, ly, 0)
            // and (xz, yz, lz). In the cubic cell of side 5, fractional (0.5, 0.5, 0.5) becomes
            // (2.5, 2.5, 2.5).
            double[] f = cell.toFractional(cell.getPosition(i));
            double[] position = { f[0] * lx + f[1] * xy + f[2] * xz, f[1] * ly + f[2] * yz, f[2] * lz };
            this.atoms.add(new LMAtom(names.indexOf(element) + 1, position));
        }
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    public String getForceField() {
        return this.forceField;
    }

    /**
     * Listeners run on every call, even when the value is unchanged. They run over a copy of the
     * list, so they may register more listeners.
     */
    public void setForceField(String forceField) {
        this.forceField = forceField;
        for (Runnable listener : new ArrayList<>(this.onForceFieldChanged)) {
            listener.run();
        }
    }

    public void addOnForceFieldChanged(Runnable listener) {
        if (listener != null) {
            this.onForceFieldChanged.add(listener);
        }
    }

    public AtomStyle getAtomStyle() {
        return this.atomStyle;
    }

    public void setAtomStyle(AtomStyle atomStyle) {
        // Null falls back to ATOMIC, so toString always has a style name to write.
        this.atomStyle = atomStyle == null ? AtomStyle.ATOMIC : atomStyle;
    }

    /**
     * Whether the data file holds the Lennard-Jones coefficients of the atom types (Pair Coeffs).
     */
    public void setPairCoeffs(boolean pairCoeffs) {
        this.pairCoeffs = pairCoeffs;
    }

    /**
     * Returns the live list, not a copy. The list getters below do the same, so changes made
     * through them reach toString directly.
     */
    public List<LMAtom> getAtoms() {
        return this.atoms;
    }

    public List<LMAtomType> getAtomTypes() {
        return this.atomTypes;
    }

    public List<LMBond> getBonds() {
        return this.bonds;
    }

    public List<LMBondType> getBondTypes() {
        return this.bondTypes;
    }

    public List<LMAngle> getAngles() {
        return this.angles;
    }

    public List<LMAngleType> getAngleTypes() {
        return this.angleTypes;
    }

    public List<LMDihedral> getDihedrals() {
        return this.dihedrals;
    }

    public List<LMDihedralType> getDihedralTypes() {
        return this.dihedralTypes;
    }

    public List<LMImproper> getImpropers() {
        return this.impropers;
    }

    public List<LMImproperType> getImproperTypes() {
        return this.improperTypes;
    }

    public void addOnAtomTypesChanged(Consumer<LMAtomTypesEvent> listener) {
        if (listener != null) {
            this.onAtomTypesChanged.add(listener);
        }
    }

    /**
     * Only broadcasts the event. Nothing in this class calls it, so the code that changes the
     * types must call it.
     */
    public void atomTypesWereChanged(LMAtomTypesEvent event) {
        for (Consumer<LMAtomTypesEvent> listener : new ArrayList<>(this.onAtomTypesChanged)) {
            listener.accept(event);
        }
    }

    /**
     * The data file in the current atom style. Bonded terms are written for the full style only.
     */
    @Override
    public String toString() {
        boolean full = this.atomStyle == AtomStyle.FULL;
        String nl = System.lineSeparator();
        StringBuilder sb = new StringBuilder("LAMMPS data file").append(nl).append(nl);

        sb.append(this.atoms.size()).append(" atoms").append(nl);
        // The counts header: atoms and atom types always, and bonded counts only for the full
        // style and only for kinds that have terms.
        sb.append(this.atomTypes.size()).append(" atom types").append(nl);
        if (full) {
            count(sb, this.bonds, this.bondTypes, "bond");
            count(sb, this.angles, this.angleTypes, "angle");
            count(sb, this.dihedrals, this.dihedralTypes, "dihedral");
            count(sb, this.impropers, this.improperTypes, "improper");
        }

        sb.append(nl);
        sb.append(format("0.0 %.10f xlo xhi", this.box[0])).append(nl);
        sb.append(format("0.0 %.10f ylo yhi", this.box[1])).append(nl);
        sb.append(format("0.0 %.10f zlo zhi", this.box[2])).append(nl);
        // The tilt line is written only when some tilt exceeds 1e-8 in size, so an orthogonal box
        // stays orthogonal in the file.
        if (Math.abs(this.box[3]) > 1.0e-8 || Math.abs(this.box[4]) > 1.0e-8 || Math.abs(this.box[5]) > 1.0e-8) {
            sb.append(format("%.10f %.10f %.10f xy xz yz", this.box[3], this.box[4], this.box[5])).append(nl);
        }

        sb.append(nl).append("Masses").append(nl).append(nl);
        for (int i = 0; i < this.atomTypes.size(); i++) {
            LMAtomType type = this.atomTypes.get(i);
            sb.append(format("%d %.6f  # %s", i + 1, type.getMass(), type.getName())).append(nl);
        }

        if (this.pairCoeffs) {
            sb.append(nl).append("Pair Coeffs").append(nl).append(nl);
            for (int i = 0; i < this.atomTypes.size(); i++) {
                LMAtomType type = this.atomTypes.get(i);
                sb.append(format("%d %.10f %.10f  # %s", i + 1, type.getEpsilon(), type.getSigma(),
                        type.getComment() == null ? type.getName() : type.getComment())).append(nl);
            }
        }

        // Columns per style: atomic is id type x y z, charge is id type q x y z, and full is id
        // molecule type q x y z. Ids are list positions plus one.
        sb.append(nl).append("Atoms # ").append(this.atomStyle.getName()).append(nl).append(nl);
        for (int i = 0; i < this.atoms.size(); i++) {
            LMAtom atom = this.atoms.get(i);
            double[] r = atom.getPosition();
            sb.append(i + 1);
            if (full) {
                sb.append(' ').append(atom.getMol());
            }
            sb.append(' ').append(atom.getType());
            if (this.atomStyle != AtomStyle.ATOMIC) {
                sb.append(format(" %.8f", atom.getQ()));
            }
            sb.append(format(" %.10f %.10f %.10f", r[0], r[1], r[2])).append(nl);
        }

        if (full) {
            terms(sb, "Bond", this.bonds, this.bondTypes);
            terms(sb, "Angle", this.angles, this.angleTypes);
            terms(sb, "Dihedral", this.dihedrals, this.dihedralTypes);
            terms(sb, "Improper", this.impropers, this.improperTypes);
        }

        return sb.toString();
    }

    /**
     * Locale.ROOT keeps a decimal point in every number whatever the default locale, since LAMMPS
     * expects one.
     */
    private static String format(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    private static void count(StringBuilder sb, List<? extends LMTerm> terms, List<? extends LMTermType> types,
            String name) {
        // A kind with no terms is left out here and in terms, even when types exist for it.
        if (!terms.isEmpty()) {
            String nl = System.lineSeparator();
            sb.append(terms.size()).append(' ').append(name).append('s').append(nl);
            sb.append(types.size()).append(' ').append(name).append(" types").append(nl);
        }
    }

    private static void terms(StringBuilder sb, String name, List<? extends LMTerm> terms,
            List<? extends LMTermType> types) {
        if (terms.isEmpty()) {
            return;
        }

        String nl = System.lineSeparator();
        sb.append(nl).append(name).append(" Coeffs").append(nl).append(nl);
        // Each Coeffs line holds the type number, the coefficients in stored order, then the
        // comment; a bond type of classes c1 and c2 reads 1 K r0 # c1-c2.
        for (int i = 0; i < types.size(); i++) {
            sb.append(i + 1);
            for (double coeff : types.get(i).getCoeffs()) {
                sb.append(format(" %.10f", coeff));
            }
            sb.append("  # ").append(types.get(i).getComment()).append(nl);
        }

        sb.append(nl).append(name).append('s').append(nl).append(nl);
        // Each term line holds the term number, the type number, then the atom ids as stored,
        // which are 1-based.
        for (int i = 0; i < terms.size(); i++) {
            sb.append(i + 1).append(' ').append(terms.get(i).getType());
            for (int atom : terms.get(i).getAtoms()) {
                sb.append(' ').append(atom);
            }
            sb.append(nl);
        }
    }
}
