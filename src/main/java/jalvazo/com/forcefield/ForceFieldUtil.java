/*
 * Recognises force-field files by name. Each test trims the name, checks a fixed suffix or prefix,
 * and treats null as no match. Suffix tests also require the trimmed name to be longer than the
 * suffix, so a bare ".eam" is rejected. elementsOfMEAMFileName builds on the MEAM test and on
 * element lookup to read the element symbols out of a MEAM file name.
 */
package jalvazo.com.forcefield;

import jalvazo.atoms.element.ElementUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The file-name rules of the force-field files: EAM (.eam, .eam.alloy, .eam.fs), MEAM (.meam,
 * with the library file library.meam), NeuralMD (names starting with potential.nnp), ReaxFF
 * (names starting with ffield) and Tersoff (.tersoff and its .mod, .modc and .zbl variants).
 */
public final class ForceFieldUtil {

    private static final String EAM = ".eam";
    private static final String EAM_ALLOY = ".eam.alloy";
    private static final String EAM_FS = ".eam.fs";
    private static final String MEAM = ".meam";
    private static final String MEAM_LIBRARY = "library.meam";
    private static final String NEURALMD = "potential.nnp";
    private static final String REAX = "ffield";
    private static final String TERSOFF = ".tersoff";
    /**
     * The variants are listed one by one because a name such as "Si.tersoff.mod" does not end in
     * the plain .tersoff suffix.
     */
    private static final String[] TERSOFF_FAMILY = { TERSOFF, ".tersoff.mod", ".tersoff.modc", ".tersoff.zbl" };

    private ForceFieldUtil() {
    }

    public static String getEAMFileName() {
        return EAM;
    }

    public static String getEAMAlloyFileName() {
        return EAM_ALLOY;
    }

    public static String getEAMFSFileName() {
        return EAM_FS;
    }

    public static String getMEAMFileName() {
        return MEAM;
    }

    public static String getMEAMLibraryName() {
        return MEAM_LIBRARY;
    }

    public static String getNeuralMDFileName() {
        return NEURALMD;
    }

    public static String getReaxFileName() {
        return REAX;
    }

    public static String getTersoffFileName() {
        return TERSOFF;
    }

    public static boolean isEAMFileName(String name) {
        // A plain suffix test: "Cu.eam.alloy" and "Cu.eam.fs" are not EAM files here, since they
        // end in other suffixes.
        return endsWith(name, EAM);
    }

    public static boolean isEAMAlloyFileName(String name) {
        return endsWith(name, EAM_ALLOY);
    }

    public static boolean isEAMFSFileName(String name) {
        return endsWith(name, EAM_FS);
    }

    /**
     * True also for the library file library.meam.
     */
    public static boolean isMEAMFileName(String name) {
        return endsWith(name, MEAM);
    }

    public static boolean isMEAMLibraryName(String name) {
        return name != null && name.trim().equals(MEAM_LIBRARY);
    }

    /**
     * EAM, EAM alloy, FS EAM and MEAM files, the MEAM library included.
     */
    public static boolean isEAMFamilyFileName(String name) {
        return isEAMFileName(name) || isEAMAlloyFileName(name) || isEAMFSFileName(name) || isMEAMFileName(name);
    }

    public static boolean isNeuralMDFileName(String name) {
        return name != null && name.trim().startsWith(NEURALMD);
    }

    public static boolean isReaxFileName(String name) {
        // A prefix test, so both "ffield" and "ffield.reax.CHO" match.
        return name != null && name.trim().startsWith(REAX);
    }

    public static boolean isTersoffFamilyFileName(String name) {
        for (String suffix : TERSOFF_FAMILY) {
            if (endsWith(name, suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The elements a MEAM file is named after, e.g. "CuNi.meam" or "CuNi_2012.meam" give Cu and
     * Ni. Empty when the name does not start with element symbols (so for library.meam).
     */
    public static List<String> elementsOfMEAMFileName(String name) {
        List<String> elements = new ArrayList<>();
        if (!isMEAMFileName(name)) {
            return elements;
        }

        String base = name.trim();
        // The suffix is cut from the trimmed name and everything from the first underscore is
        // dropped: "CuNi_2012.meam" becomes "CuNi".
        base = base.substring(0, base.length() - MEAM.length());
        int end = base.indexOf('_');
        base = end < 0 ? base : base.substring(0, end);

        // Splitting before each capital turns "CuNi" into "Cu" and "Ni". Any part with an atomic
        // number below 1, more than two letters or no leading capital empties the whole list;
        // "library" from library.meam and "cu" from "cuNi" are such parts.
        for (String symbol : base.split("(?=[A-Z])")) {
            if (symbol.isEmpty() || ElementUtil.getAtomicNumber(symbol) < 1 || symbol.length() > 2
                    || !Character.isUpperCase(symbol.charAt(0))) {
                elements.clear();
                return elements;
            }
            elements.add(symbol);
        }
        return elements;
    }

    private static boolean endsWith(String name, String suffix) {
        // Both trim calls matter: blanks at either end neither break the match nor count toward
        // the length check.
        return name != null && name.trim().endsWith(suffix) && name.trim().length() > suffix.length();
    }
}
