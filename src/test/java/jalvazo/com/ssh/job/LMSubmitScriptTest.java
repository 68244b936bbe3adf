/*
 * Builds a LAMMPS project that uses a local model, places it on an SSH server description, and
 * checks the SSHJobUnit that LMSSHRunner makes. The checks cover the submit script for an sh or
 * tcsh queue head and the upload maps for binaries, heavy model files and input files. Binaries
 * and models are written under the projects directory and the model types' additional directories,
 * where the runner looks for them.
 */
package jalvazo.com.ssh.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.input.lammps.gnnp.MACEModelType;
import jalvazo.input.lammps.gnnp.SevenNetModelType;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.RunningType;
import jalvazo.run.lammps.LMRunningCommandType;
import jalvazo.run.ssh.lammps.LMSSHRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

class LMSubmitScriptTest {

    @TempDir
    File tempDir;

    /**
     * A GNNP project on a server that is sent the program's binaries and the user's model.
     */
    @ParameterizedTest
    @ValueSource(strings = {"#!/bin/sh", "#!/bin/tcsh -f"})
    void scriptForTheHeadsShell(String head) throws Exception {
        // The binary and archive placed here are what binFiles reports, by their paths relative to
        // this folder. The script puts the same folder name under the work directory on PATH.
        File binDir = new File(Environments.getProjectsPath(), ".nanobin3.1");
        new File(binDir, "bin").mkdirs();
        Files.writeString(new File(binDir, "bin/lammps_gnnp.gz").toPath(), "bin");
        Files.writeString(new File(binDir, "gnnp.tgz").toPath(), "tgz");
        // The model is placed under MACEModelType's additional directory. The pair_coeff line
        // names it by its full local path.
        File model = new File(MACEModelType.getAdditionalDirectory(), "sub/user.model");
        model.getParentFile().mkdirs();
        Files.writeString(model.toPath(), "model");
        // This command name is what the mpirun line runs.
        LMRunningCommandType.LAMMPS_GNNP.setCommand("lammps_gnnp");

        File xyz = new File(this.tempDir, "ar.xyz");
        Files.writeString(xyz.toPath(), "1\n\nAr 0 0 0\n");
        LMProject project = new LMProject(xyz);
        project.getInput().addCommand("pair_style gnnp");
        project.getInput().addCommand("pair_coeff * * mace " + model.getPath() + " Ar");
        // Both input files exist on disk, and inputFiles lists them in the order inp, then data.
        Files.writeString(new File(project.getDirectory(), "lammps.inp").toPath(), "");
        Files.writeString(new File(project.getDirectory(), "lammps.data").toPath(), "");

        SSHData data = new SSHData();
        data.setWorkDirectory("/w/");
        // With binaries sent, the script puts the uploaded bin folder first on PATH.
        data.setSendingBinaries(true);
        SSHData.Queue queue = new SSHData.Queue();
        queue.setHead(head + "\n#PBS -l nodes=1");
        // Four processes give "mpirun -np 4".
        queue.setProcesses(4);
        data.getQueues().add(queue);
        SSHJobUnit unit = new LMSSHRunner(project, RunningType.LAMMPS, new SSHServer(data), "default").getSSHJobUnit(true);

        String script = Files.readString(unit.submitTrans.getFile().toPath());
        // The csh syntax is chosen when the head contains "csh", which "#!/bin/tcsh -f" does.
        boolean csh = head.contains("csh");
        // The script starts with the queue head exactly as given, followed by a blank line.
        assertTrue(script.startsWith(head + "\n#PBS -l nodes=1\n\n"), script);
        assertTrue(script.contains(csh ? "setenv PATH \"/w/.nanobin3.1/bin:${PATH}\"\n"
                : "export PATH=\"/w/.nanobin3.1/bin:${PATH}\"\n"), script);
        // For a mace model, the script puts that conda environment's lib folder first on
        // LD_LIBRARY_PATH.
        assertTrue(script.contains(csh ? "setenv LD_LIBRARY_PATH \"${HOME}/miniconda3/envs/mace/lib:"
                : "export LD_LIBRARY_PATH=\"${HOME}/miniconda3/envs/mace/lib:"), script);
        // csh has no "2>", so the run is wrapped in a subshell and ">&" sends its error output to
        // lammps.err. Standard output is already redirected to lammps.log inside the subshell.
        // Either way the script ends with a blank line and "touch .normallyDone".
        assertTrue(script.endsWith(csh
                ? "(mpirun -np 4 lammps_gnnp < lammps.inp > lammps.log) >& lammps.err\n\ntouch .normallyDone\n"
                : "mpirun -np 4 lammps_gnnp < lammps.inp > lammps.log 2> lammps.err\n\ntouch .normallyDone\n"), script);

        assertEquals(Set.of("bin/lammps_gnnp.gz", "gnnp.tgz"), unit.binFiles.keySet());
        // Heavy files are keyed by the projects name, the system name, the model directory name
        // and the model's relative path, joined with slashes.
        String modelDir = Environments.getFilePaths().getProjectsName() + "/" + Environments.getFilePaths().getSystemName()
                + "/" + MACEModelType.nameOfAdditionalDirectory();
        assertEquals(Set.of(modelDir + "/sub/user.model"), unit.heavyFiles.keySet());
        assertEquals(List.of("lammps.inp", "lammps.data"), unit.inputFiles.stream().map(File::getName).toList());
    }

    /**
     * A SevenNet model for MPI is a folder of files: each goes to the folder the input names.
     */
    @Test
    void sevenNetModelFolderIsSentFileByFile() throws Exception {
        // Every file inside the "mine" folder becomes its own heavy-file entry under the same
        // folder path.
        File folder = new File(SevenNetModelType.getAdditionalDirectory(), "mine");
        folder.mkdirs();
        Files.writeString(new File(folder, "deployed_parallel_0.pt").toPath(), "0");
        Files.writeString(new File(folder, "deployed_parallel_1.pt").toPath(), "1");
        LMRunningCommandType.LAMMPS_SEVENNET.setCommand("lmp");

        File xyz = new File(this.tempDir, "ar.xyz");
        Files.writeString(xyz.toPath(), "1\n\nAr 0 0 0\n");
        LMProject project = new LMProject(xyz);
        project.getInput().addCommand("pair_style e3gnn/parallel");
        project.getInput().addCommand("pair_coeff * * 2 " + folder.getPath() + " Ar");
        Files.writeString(new File(project.getDirectory(), "lammps.inp").toPath(), "");
        Files.writeString(new File(project.getDirectory(), "lammps.data").toPath(), "");

        SSHData data = new SSHData();
        data.setWorkDirectory("/w/");
        // A default queue is enough here, since only the heavy-file map is checked.
        data.getQueues().add(new SSHData.Queue());
        SSHJobUnit unit = new LMSSHRunner(project, RunningType.LAMMPS, new SSHServer(data), "default").getSSHJobUnit(false);

        String modelDir = Environments.getFilePaths().getProjectsName() + "/" + Environments.getFilePaths().getSystemName()
                + "/" + SevenNetModelType.nameOfAdditionalDirectory() + "/mine/";
        assertEquals(Set.of(modelDir + "deployed_parallel_0.pt", modelDir + "deployed_parallel_1.pt"), unit.heavyFiles.keySet());
    }
}
