/*
 * Checks that QEPseudoLibrary lists pseudopotential files by element only after reload. Two files
 * written into the pseudos folder appear under Si and O, whatever the case of their names, and
 * they disappear once deleted and reloaded.
 */
package jalvazo.pseudo.qe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.com.env.Environments;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class QEPseudoLibraryTest {

    @Test
    void reloadListsCopiedFilesByElement() throws Exception {
        File folder = new File(Environments.getFilePaths().getPseudosPath());
        // made records whether this test created the folder, so that only then is the folder
        // removed at the end.
        boolean made = folder.mkdirs();
        File si = new File(folder, "Si.pbe-n-rrkjus_psl.1.0.0.UPF");
        File o = new File(folder, "o_pbe_v1.2.uspp.F.upf");
        // Files left by an earlier run are removed, so the first lookup starts empty.
        si.delete();
        o.delete();
        QEPseudoLibrary library = QEPseudoLibrary.getInstance();
        assertEquals(List.of(), library.getPseudoFiles("Si"));

        Files.writeString(si.toPath(), "<UPF version=\"2.0.1\">");
        Files.writeString(o.toPath(), "<UPF version=\"2.0.1\">");
        library.reload();
        assertEquals(List.of(si), library.getPseudoFiles("Si"));
        assertEquals(List.of(o), library.getPseudoFiles("O"));

        si.delete();
        o.delete();
        if (made) {
            folder.delete();
        }
        library.reload();
        assertEquals(List.of(), library.getPseudoFiles("Si"));
    }
}
