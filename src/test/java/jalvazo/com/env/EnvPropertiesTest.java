/*
 * Exercises the shared EnvProperties from Environments.getProp(). Typed setters store values as
 * text, and typed getters give the default on missing or unparsable values. Removal and null drop
 * a key, and every change is written out at once. The main method lets a second JVM, started by
 * SubJVM.run, read a key the way a fresh start of the program would.
 */
package jalvazo.com.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.SubJVM;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class EnvPropertiesTest {

    /** Prints the stored value of a key, as a new start of the program reads it. */
    public static void main(String[] args) {
        System.out.print(Environments.getProp().getProperty(args[0], "<none>"));
    }

    @Test
    void typedValuesAreReadBackAndBadOnesGiveTheDefault() {
        EnvProperties prop = Environments.getProp();
        prop.setProperty("t.int", 42);
        prop.setProperty("t.long", 1L << 40);
        prop.setProperty("t.bool", true);
        prop.setProperty("t.file", new File("/opt/x.lic"));
        // "4x2" cannot be parsed as a number, so both the int and the long reader return their
        // defaults.
        prop.setProperty("t.bad", "4x2");

        assertEquals(42, prop.getIntProperty("t.int", -1));
        assertEquals(1L << 40, prop.getLongProperty("t.long", -1L));
        assertTrue(prop.getBoolProperty("t.bool", false));
        assertEquals(new File("/opt/x.lic"), prop.getFileProperty("t.file", null));
        assertEquals(-1, prop.getIntProperty("t.bad", -1));
        assertEquals(-1L, prop.getLongProperty("t.bad", -1L));
        // An int is stored as its decimal text, so the plain string getter returns "42".
        assertEquals("42", prop.getProperty("t.int"));

        assertEquals(7, prop.getIntProperty("t.missing", 7));
        assertFalse(prop.getBoolProperty("t.missing", false));
        assertEquals(new File("d"), prop.getFileProperty("t.missing", new File("d")));
        assertEquals("def", prop.getProperty("t.missing", "def"));
    }

    @Test
    void removeAndNullDropTheKey() {
        EnvProperties prop = Environments.getProp();
        prop.setProperty("t.rm", "v");
        prop.removeProperty("t.rm");
        assertNull(prop.getProperty("t.rm"));
        assertEquals(3, prop.getIntProperty("t.rm", 3));

        prop.setProperty("t.null", "v");
        // Setting a null string removes the key, just as removeProperty does.
        prop.setProperty("t.null", (String) null);
        assertNull(prop.getProperty("t.null"));
    }

    @Test
    @Timeout(90)
    void valuesAreSavedAtOnceForTheNextStart() throws Exception {
        File projects = new File(Environments.getProjectsPath());
        EnvProperties prop = Environments.getProp();

        prop.setProperty("t.persist", "kept value");
        // The child JVM reads the key with no save call in between, so setProperty itself must
        // write to disk.
        assertEquals("kept value", SubJVM.run(projects, projects, EnvPropertiesTest.class, "t.persist"));

        prop.removeProperty("t.persist");
        // Removal is also written at once: the next start no longer sees the key.
        assertEquals("<none>", SubJVM.run(projects, projects, EnvPropertiesTest.class, "t.persist"));
    }
}
