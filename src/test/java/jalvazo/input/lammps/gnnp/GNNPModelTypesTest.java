/*
 * Checks that MACEModelType takes user model files from its additional folder. The list is
 * refreshed only by updateAdditionalModelTypes. A .model file becomes a non-pretrained entry
 * placed after the built-in ones, other files are skipped, and deleting the file and refreshing
 * removes the entry again.
 */
package jalvazo.input.lammps.gnnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.env.Environments;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class GNNPModelTypesTest {

    @Test
    void filesOfTheAdditionalFolderJoinTheModelList() throws Exception {
        File directory = MACEModelType.getAdditionalDirectory();
        assertEquals(new File(Environments.getSystemPathRegular(), ".mace"), directory);
        MACEModelType.updateAdditionalModelTypes();
        // Refreshing first counts files already in the folder, so only this test's file changes
        // the count.
        int numBefore = MACEModelType.values().size();

        File model = new File(directory, "my-own.model");
        Files.writeString(model.toPath(), "weights");
        Files.writeString(new File(directory, "notes.txt").toPath(), "not a model");
        // Writing the file alone does not change the list.
        assertNull(MACEModelType.valueOfName("my-own.model"));

        MACEModelType.updateAdditionalModelTypes();
        List<MACEModelType> values = MACEModelType.values();
        MACEModelType added = MACEModelType.valueOfName("my-own.model");
        // Only one entry is added, so notes.txt was skipped.
        assertEquals(numBefore + 1, values.size());
        assertFalse(added.isPreTrained());
        // the built-in models come first
        assertTrue(values.indexOf(added) > values.indexOf(MACEModelType.valueOfName("mace-osaka24-large")));
        assertTrue(MACEModelType.valueOfName("mace-osaka24-medium").isPreTrained());

        Files.delete(model.toPath());
        MACEModelType.updateAdditionalModelTypes();
        assertEquals(numBefore, MACEModelType.values().size());
    }
}
