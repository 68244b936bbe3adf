/*
 * Runs a small OPLS-AA water dimer through the whole LAMMPS path. A project is made from an XYZ
 * file, its input is edited as the force-field editor would, the input files are written through
 * LMFXInputFactory on the FX side, and lmp is started in the project folder. It needs lmp on the
 * PATH. It passes when LAMMPS exits 0, prints its loop timing and writes the dump.
 */
package jalvazo.project.lammps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.FX;
import jalvazo.com.env.Environments;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.data.AtomStyle;
import jalvazo.input.lammps.forcefield.FFResolver;
import jalvazo.run.lammps.LMFXInputFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class LMProjectLammpsTest {

    @Test
    @Timeout(120)
    void oplsWaterProjectRunsInLammps(@TempDir Path tmp) throws Exception {
        File xyz = tmp.resolve("water.xyz").toFile();
        Files.writeString(xyz.toPath(), "6\nwater dimer\nO 0 0 0\nH 0.757 0.586 0\nH -0.757 0.586 0\n"
                + "O 3.0 0 0\nH 3.757 0.586 0\nH 2.243 0.586 0\n");

        LMProject project = new LMProject(xyz);
        // The project gets its own folder under the projects path, holding a copy of the XYZ file.
        assertEquals(new File(Environments.getProjectsPath()), project.getDirectory().getParentFile());
        assertTrue(new File(project.getDirectory(), "water.xyz").isFile());
        LMInput input = project.getInput();
        assertNull(input.getCommand("pair_style"));
        assertEquals("metal", input.getCommand("units").getValue());

        // what the force-field editor does when OPLS-AA is chosen and applied
        input.removeAllCommands("atom_style");
        input.addCommand("atom_style full");
        input.addCommand("pair_style lj/cut/coul/long 10.0");
        // Full style and pair coefficients are set before resolve, so the data file carries
        // charges, molecule ids and Pair Coeffs for lj/cut/coul/long.
        project.getData().setAtomStyle(AtomStyle.FULL);
        project.getData().setPairCoeffs(true);
        assertTrue(new FFResolver(project.getCell(), project.getData()).resolve());
        input.removeAllCommands("run");
        input.addCommand("run 20");

        FX.call(() -> new LMFXInputFactory().createInputOnFX(project));
        File dir = project.getDirectory();
        // The dump checked below goes under the temporary folder, so that folder is made before
        // LAMMPS starts.
        new File(dir, project.getTemporaryDirectoryName()).mkdirs();

        Process process = new ProcessBuilder("lmp", "-in", project.getTemporaryInpFileName(), "-log", "none")
                .directory(dir).redirectErrorStream(true).start();
        // Output is read to its end before waiting, so a full pipe cannot stall the process; the
        // text then serves as the failure message.
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), out);
        assertTrue(out.contains("Loop time"), out);
        assertTrue(new File(dir, "temp/dump.lammpstrj").isFile());
    }
}
