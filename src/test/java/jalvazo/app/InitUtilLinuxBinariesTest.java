/*
 * Checks, on Linux only, that a fresh start of the program stages the LAMMPS and MPI binaries into
 * the projects folder. The test class doubles as the child JVM's main class: main calls
 * prepareLinuxBinaries, and SubJVM waits for that JVM to end, so the staging threads have finished
 * before any file is checked. Fake binaries are laid out under an install directory's exec.LINUX
 * tree, and an older .nanobin2.0 folder is placed in the projects folder.
 */
package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.SubJVM;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class InitUtilLinuxBinariesTest {

    /** A start of the program: the JVM ends when the staging threads are done. */
    public static void main(String[] args) {
        InitUtilLinuxBinaries.prepareLinuxBinaries();
    }

    @TempDir
    File root;

    @Test
    @EnabledOnOs(OS.LINUX)
    @Timeout(120)
    void stagesLammpsAndMpiAndRemovesOldBinaries() throws Exception {
        File work = new File(this.root, "install");
        // The exact bytes expected back after gunzipping bin/lammps.gz.
        byte[] lammps = "#!/bin/sh\necho fake lammps\n".getBytes(StandardCharsets.UTF_8);
        write(new File(work, "exec.LINUX/lammps_parallel/lammps"), lammps);
        write(new File(work, "exec.LINUX/mpi/bin/mpirun"), "mpirun".getBytes(StandardCharsets.UTF_8));

        File projects = new File(this.root, "projects");
        File oldBin = new File(projects, ".nanobin2.0");
        // A file in an older versioned folder, which the staging is expected to delete along with
        // its folder.
        write(new File(oldBin, "bin/lammps.gz"), new byte[] { 1 });

        // The child runs with the install directory as its working directory, where the exec.LINUX
        // tree was written.
        SubJVM.run(work, projects, InitUtilLinuxBinariesTest.class);

        File rootDir = new File(projects, ".nanobin3.1");
        try (InputStream stream = new GZIPInputStream(new FileInputStream(new File(rootDir, "bin/lammps.gz")))) {
            assertArrayEquals(lammps, stream.readAllBytes());
        }
        // Only the compressed copy may stay; an uncompressed binary must not be left in bin.
        assertFalse(new File(rootDir, "bin/lammps").exists());

        File mpi = new File(rootDir, "mpi.tgz");
        assertTrue(mpi.isFile());
        assertFalse(new File(rootDir, "mpi").exists());
        // The archive is listed with the system tar, which must be on the path; entries keep the
        // mpi/ prefix of the source folder.
        Process tar = new ProcessBuilder("tar", "tzf", mpi.getPath()).start();
        List<String> entries = List.of(new String(tar.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        assertEquals(0, tar.waitFor());
        assertTrue(entries.contains("mpi/bin/mpirun"), entries.toString());

        assertFalse(oldBin.exists());
        assertTrue(rootDir.isDirectory());
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
