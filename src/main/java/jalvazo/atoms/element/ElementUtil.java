/*
 * Maps element names to atomic numbers and looks up per-element constants in three parallel arrays
 * indexed by atomic number minus one. getAtomicNumber does all the name parsing. getAtomicMass and
 * getCovalentRadius only turn its result into an array index, and its 0 for an unknown name
 * becomes 0.0.
 */
package jalvazo.atoms.element;

/**
 * Atomic numbers, standard atomic masses (amu) and covalent radii (Angstrom, Cordero et al. 2008)
 * of the elements. A name is read by its leading letters, so "Fe", "fe" and "Fe2" are iron.
 */
public final class ElementUtil {

    /**
     * In atomic-number order, from H at index 0 to Og at index 117. The position gives the number,
     * so the order must not change.
     */
    private static final String[] SYMBOLS = {
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
        "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
        "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn",
        "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
        "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
        "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
        "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th",
        "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm",
        "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds",
        "Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og",
    };

    /**
     * Parallel to SYMBOLS, with one value per element in the same order.
     */
    private static final double[] MASSES = {
        1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998, 20.180,
        22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078,
        44.956, 47.867, 50.942, 51.996, 54.938, 55.845, 58.933, 58.693, 63.546, 65.38,
        69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62, 88.906, 91.224,
        92.906, 95.95, 98.0, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71,
        121.76, 127.60, 126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24,
        145.0, 150.36, 151.96, 157.25, 158.93, 162.50, 164.93, 167.26, 168.93, 173.05,
        174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59,
        204.38, 207.2, 208.98, 209.0, 210.0, 222.0, 223.0, 226.0, 227.0, 232.04,
        231.04, 238.03, 237.0, 244.0, 243.0, 247.0, 247.0, 251.0, 252.0, 257.0,
        258.0, 259.0, 266.0, 267.0, 268.0, 269.0, 270.0, 277.0, 278.0, 281.0,
        282.0, 285.0, 286.0, 289.0, 290.0, 293.0, 294.0, 294.0,
    };

    /**
     * Known up to Cm; heavier elements have none (0.0).
     */
    private static final double[] COVALENT_RADII = {
        0.31, 0.28, 1.28, 0.96, 0.84, 0.76, 0.71, 0.66, 0.57, 0.58,
        1.66, 1.41, 1.21, 1.11, 1.07, 1.05, 1.02, 1.06, 2.03, 1.76,
        1.70, 1.60, 1.53, 1.39, 1.39, 1.32, 1.26, 1.24, 1.32, 1.22,
        1.22, 1.20, 1.19, 1.20, 1.20, 1.16, 2.20, 1.95, 1.90, 1.75,
        1.64, 1.54, 1.47, 1.46, 1.42, 1.39, 1.45, 1.44, 1.42, 1.39,
        1.39, 1.38, 1.39, 1.40, 2.44, 2.15, 2.07, 2.04, 2.03, 2.01,
        1.99, 1.98, 1.98, 1.96, 1.94, 1.92, 1.92, 1.89, 1.90, 1.87,
        1.87, 1.75, 1.70, 1.62, 1.51, 1.44, 1.41, 1.36, 1.36, 1.32,
        1.45, 1.46, 1.48, 1.40, 1.50, 1.50, 2.60, 2.21, 2.15, 2.06,
        2.00, 1.96, 1.90, 1.87, 1.80, 1.69,
    };

    private ElementUtil() {
    }

    /**
     * 1 for H to 118 for Og; 0 for a name that is no element.
     */
    public static int getAtomicNumber(String name) {
        if (name == null) {
            return 0;
        }

        String str = name.trim();
        int end = 0;
        // Takes at most two leading letters, so Fe2 reads as Fe and C6 as C. A label such as Ow is
        // tried only as Ow, never as O, and gives 0.
        while (end < str.length() && end < 2 && Character.isLetter(str.charAt(end))) {
            end++;
        }
        // A name that is empty after trimming, or starts with a digit or other non-letter, has no
        // symbol.
        if (end < 1) {
            return 0;
        }

        // Case is normalised to one capital and one small letter, so fe and FE both become Fe; CO
        // likewise becomes Co, number 27, not carbon.
        String symbol = str.substring(0, 1).toUpperCase() + str.substring(1, end).toLowerCase();
        // Linear search over the 118 symbols; the index plus one is the atomic number.
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(symbol)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * 0.0 for a name that is no element.
     */
    public static double getAtomicMass(String name) {
        int number = getAtomicNumber(name);
        return number > 0 ? MASSES[number - 1] : 0.0;
    }

    /**
     * 0.0 for a name that is no element or an element with no known radius.
     */
    public static double getCovalentRadius(String name) {
        int number = getAtomicNumber(name);
        // The length check keeps numbers 97 to 118, which lie beyond the radii array, at 0.0
        // instead of reading past its end.
        return number > 0 && number <= COVALENT_RADII.length ? COVALENT_RADII[number - 1] : 0.0;
    }
}
