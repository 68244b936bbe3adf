/*
 * Keeps a map from element symbol to the UPF files in the pseudopotential folder. The single
 * shared instance builds it once, and reload() rebuilds it on demand. Reload and lookup are both
 * synchronized on the instance, so a lookup never sees a map that is only half filled.
 */
package jalvazo.pseudo.qe;

import jalvazo.com.env.Environments;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The UPF pseudopotentials of Quantum ESPRESSO in the pseudopotential folder, by element. The
 * element is the one or two letters that begin the file name, as in "Si.pbe-n-rrkjus_psl.1.0.0.UPF"
 * or "o_pbe_v1.2.uspp.F.UPF".
 */
public final class QEPseudoLibrary {

    /**
     * Matches one or two letters not followed by a third: "Si.pbe" gives "Si" and "o_pbe" gives
     * "o". A name opening with three letters, such as "Abc.UPF", does not match at all and is
     * skipped.
     */
    private static final Pattern ELEMENT_PATTERN = Pattern.compile("^([A-Za-z]{1,2})(?![A-Za-z])");

    private static QEPseudoLibrary instance = null;

    private Map<String, List<File>> pseudoFiles;

    public static synchronized QEPseudoLibrary getInstance() {
        if (instance == null) {
            instance = new QEPseudoLibrary();
        }
        return instance;
    }

    private QEPseudoLibrary() {
        this.reload();
    }

    /**
     * Lists the folder again, so files imported or deleted since show up or go away.
     */
    public synchronized void reload() {
        this.pseudoFiles = new TreeMap<>();

        File[] files = new File(Environments.getFilePaths().getPseudosPath())
                .listFiles(file -> file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".upf"));
        // listFiles gives null when the folder is missing or cannot be read; the library is then
        // left empty.
        if (files == null) {
            return;
        }

        Arrays.sort(files);
        for (File file : files) {
            Matcher matcher = ELEMENT_PATTERN.matcher(file.getName());
            if (matcher.find()) {
                String name = matcher.group(1);
                // Normalises case so that "SI" and "si" both file under "Si"; callers must ask in
                // that form.
                String element = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1).toLowerCase(Locale.ROOT);
                this.pseudoFiles.computeIfAbsent(element, key -> new ArrayList<>()).add(file);
            }
        }
    }

    /**
     * The UPF files of the element (such as "Si"), sorted by name; empty when there is none.
     */
    public synchronized List<File> getPseudoFiles(String element) {
        return this.pseudoFiles.getOrDefault(element, List.of());
    }
}
