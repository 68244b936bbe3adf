/*
 * Builds a java command line from the current JVM's home, with a class path of the code locations
 * of the main class, of Environments and of JUnit, and with the projects folder as a system
 * property. It then runs the command in workDir. Standard error goes to the test's own, and
 * standard output is read fully before waiting, so the child cannot block on a full pipe.
 */
package jalvazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main class in a new JVM, as a new start of the program would. */
public final class SubJVM {

    private SubJVM() {
    }

    /**
     * Runs mainClass with the working directory workDir and the given projects folder, waits for
     * the JVM to end (with its non-daemon threads) and returns its standard output.
     */
    public static String run(File workDir, File projectsDir, Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
        command.add("-cp");
        command.add(location(mainClass) + File.pathSeparator + location(jalvazo.com.env.Environments.class)
                + File.pathSeparator + location(org.junit.jupiter.api.Assertions.class));
        command.add("-Djalvazo.projects=" + projectsDir.getAbsolutePath());
        command.add(mainClass.getName());
        command.addAll(List.of(args));

        Process process = new ProcessBuilder(command).directory(workDir)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readAllBytes returns only when the child closes its output, which at the latest is when
        // its JVM ends.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the JVM did not end");
        // A nonzero exit, such as from an uncaught exception in main, fails the test.
        assertEquals(0, process.exitValue());
        return out;
    }

    private static String location(Class<?> clazz) throws Exception {
        // The code source is the directory or jar the class was loaded from; going through a URI
        // decodes escapes such as %20 in the path.
        return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
