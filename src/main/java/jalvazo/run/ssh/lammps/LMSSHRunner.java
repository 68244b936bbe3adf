/*
 * Builds the SSH job that runs LAMMPS for one project on a remote server. getSSHJobUnit first
 * calls prepareAllData, which resets the per-run file fields, reads the project's pair_style and
 * pair_coeff commands to choose the LAMMPS variant (plain, NNP on GPU, GNNP or SevenNet), writes
 * the submit script into the project directory and records every file to send. createSSHJobUnit
 * then turns those fields into an SSHJobUnit, so it depends on prepareAllData having just run. Log
 * and error file names queued during preparation are deleted by onSSHJobPosting, and
 * onSSHJobPosted resets the project directory and runtime.
 */
package jalvazo.run.ssh.lammps;

import jalvazo.com.env.Environments;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.path.PythonPath;
import jalvazo.com.ssh.DummySSHServer;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.Transportable;
import jalvazo.com.ssh.transport.TransportableFile;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.gnnp.CHGNetModelType;
import jalvazo.input.lammps.gnnp.FAIRChemModelType;
import jalvazo.input.lammps.gnnp.MACEModelType;
import jalvazo.input.lammps.gnnp.MACEOFFModelType;
import jalvazo.input.lammps.gnnp.MatGLModelType;
import jalvazo.input.lammps.gnnp.MatterSimModelType;
import jalvazo.input.lammps.gnnp.OrbModelType;
import jalvazo.input.lammps.gnnp.SevenNetModelType;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.RunningType;
import jalvazo.run.lammps.LMRunningCommand;
import jalvazo.run.lammps.LMRunningCommandType;
import jalvazo.run.lammps.LMRunningNode;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

//
// a class for running LAMMPS on a SSH server.
//
public final class LMSSHRunner extends SSHRunner<LMProject> {

    /**
     * Job script written as "nanolabo.sh" in the project directory; while it is null,
     * createSSHJobUnit returns null.
     */
    private File submitFile;

    /**
     * Gzipped LAMMPS executable at <server bin dir>/bin/<first command word>.gz, set only when
     * binaries are requested.
     */
    private File binaryFile;

    /**
     * "gnnp.tgz" archive from the server bin directory, set only for gnnp pair styles when
     * binaries are requested.
     */
    private File gnnpDriverFile;

    /**
     * <model>.tgz archive for a MACE model name that MACEModelType.isLocalPreTrained accepts, set
     * only when binaries are requested.
     */
    private File maceModelFile;

    /**
     * <model>.tgz archive for a FAIRChem model name given without the "path" keyword and accepted
     * by isLocalPreTrained.
     */
    private File fairchemModelFile;

    /**
     * Existing file or directory named by the model path in pair_coeff, uploaded as a heavy file.
     */
    private File userModelFile;

    /**
     * Remote destination for userModelFile, built as projects name / system name / model-type
     * directory; it is set together with userModelFile.
     */
    private String userModelDirName;

    /**
     * Temporary input file in the project directory; createSSHJobUnit requires it to exist as a
     * regular file.
     */
    private File inpFile;

    /**
     * Temporary data file in the project directory, required to exist just like inpFile.
     */
    private File datFile;

    /**
     * Project-directory files accepted by the force-field filter in prepareAllData; null if the
     * listing fails.
     */
    private File[] forceFieldList;

    /**
     * Two entries, GPU configuration file name then its content; set only for NNP on a GPU queue
     * with devices configured.
     */
    private String[] gpuConf;

    /**
     * Log and error file names waiting for deletion; unlike the other fields, prepareAllData never
     * resets it, so names gather across calls until onSSHJobPosting clears the set.
     */
    private Set<String> deletingFileNames;

    /**
     * Every field starts null; nothing is prepared until getSSHJobUnit runs.
     */
    public LMSSHRunner(LMProject project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);

        this.submitFile = null;
        this.binaryFile = null;
        this.gnnpDriverFile = null;
        this.maceModelFile = null;
        this.fairchemModelFile = null;
        this.userModelFile = null;
        this.userModelDirName = null;
        this.inpFile = null;
        this.datFile = null;
        this.forceFieldList = null;
        this.gpuConf = null;
        this.deletingFileNames = null;
    }

    @Override
    public SSHJobUnit getSSHJobUnit(boolean withBinaries) throws SSHRuntimeException {
        boolean status = this.prepareAllData(withBinaries);
        if (!status) {
            return null;
        }

        return this.createSSHJobUnit();
    }

    /**
     * Reads only the fields filled by prepareAllData and returns null unless the submit script,
     * input file and data file are present.
     */
    private SSHJobUnit createSSHJobUnit() {
        if (this.submitFile == null) {
            return null;
        }

        // isFile can throw, for example a SecurityException; any such failure yields null instead
        // of a partial job.
        try {
            if (this.inpFile == null || !this.inpFile.isFile()) {
                return null;
            }

            if (this.datFile == null || !this.datFile.isFile()) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The work directory is checked again here because this method can be reached with server
        // data that has changed since preparation.
        SSHData sshData = this.sshServer.getData();
        if (sshData == null) {
            return null;
        }

        String workDir = sshData.getWorkDir();
        workDir = workDir == null ? null : workDir.trim();
        if (workDir == null || workDir.isEmpty()) {
            return null;
        }

        // The submit script is paired with the server-side form of the project's remote directory
        // path.
        Transportable submitTrans = new TransportableFile(this.submitFile,
                this.sshServer.getPathOnServer(this.project.getDirectoryPathForRemote()), true);
        SSHJobUnit sshJobUnit = new SSHJobUnit(workDir, this.queueName, submitTrans);

        // Each optional archive is added in its own try block, so a failure on one is printed and
        // skipped without losing the others or the job.
        try {
            if (this.binaryFile != null && this.binaryFile.isFile()) {
                this.addBinFileWithoutDummySSHServer(sshJobUnit, this.binaryFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.gnnpDriverFile != null && this.gnnpDriverFile.isFile()) {
                this.addBinFileWithoutDummySSHServer(sshJobUnit, this.gnnpDriverFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.maceModelFile != null && this.maceModelFile.isFile()) {
                this.addBinFileWithoutDummySSHServer(sshJobUnit, this.maceModelFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.fairchemModelFile != null && this.fairchemModelFile.isFile()) {
                this.addBinFileWithoutDummySSHServer(sshJobUnit, this.fairchemModelFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The user model needs both a file and a non-blank destination, and it is never sent when
        // the server is a DummySSHServer.
        if (this.userModelFile != null && this.userModelDirName != null && !this.userModelDirName.isBlank()) {
            if (!(this.sshServer instanceof DummySSHServer)) {
                sshJobUnit.addHeavyFile(this.userModelFile, this.userModelDirName);
            }
        }

        if (this.inpFile != null) {
            sshJobUnit.addInputFile(this.inpFile);
        }
        if (this.datFile != null) {
            sshJobUnit.addInputFile(this.datFile);
        }
        // Null entries are skipped, and a null list (failed directory listing) adds nothing.
        if (this.forceFieldList != null && this.forceFieldList.length > 0) {
            for (File forceField : this.forceFieldList) {
                if (forceField != null) {
                    sshJobUnit.addInputFile(forceField);
                }
            }
        }

        // Both the name and the content must be non-empty. getGpuConf builds the text with
        // System.lineSeparator(), so on a CRLF platform "0\r\n" is normalised to "0\n" before it
        // is sent.
        if (this.gpuConf != null && this.gpuConf.length > 1) {
            String name = this.gpuConf[0];
            if (name != null && !name.isEmpty()) {
                String content = this.gpuConf[1];
                if (content != null && !content.isEmpty()) {
                    content = content.replace("\r\n", "\n");
                    content = content.replace("\r", "\n");
                    sshJobUnit.addInputFile(name, content);
                }
            }
        }

        return sshJobUnit;
    }

    /**
     * Returns false when required project data is absent and throws SSHRuntimeException for
     * configuration or file-system errors. It fills the fields that createSSHJobUnit reads and
     * writes the submit script as a side effect.
     */
    private boolean prepareAllData(boolean withBinaryFile) throws SSHRuntimeException {
        // Clears results from any earlier call so stale files are never sent; deletingFileNames is
        // deliberately left out of this reset.
        this.submitFile = null;
        this.binaryFile = null;
        this.gnnpDriverFile = null;
        this.maceModelFile = null;
        this.fairchemModelFile = null;
        this.userModelFile = null;
        this.userModelDirName = null;
        this.inpFile = null;
        this.datFile = null;
        this.forceFieldList = null;
        this.gpuConf = null;

        SSHData sshData = this.sshServer.getData();
        if (sshData == null) {
            return false;
        }

        String workDir = sshData.getWorkDir();
        workDir = workDir == null ? null : workDir.trim();
        if (workDir == null || workDir.isEmpty()) {
            throw new SSHRuntimeException("The work directory is empty.");
        }

        // A missing or unreadable project directory throws. Because the inner throw is caught as
        // well, both cases reach the caller as the "Cannot access" message.
        File directory = this.project.getDirectory();
        try {
            if (directory == null || !directory.isDirectory()) {
                throw new SSHRuntimeException("There is not the project directory.");
            }
        } catch (Exception e) {
            throw new SSHRuntimeException("Cannot access to the project directory.");
        }

        LMInput input = this.project.getInput();
        if (input == null) {
            return false;
        }

        String inpName = this.project.getTemporaryInpFileName();
        inpName = inpName == null ? null : inpName.trim();
        if (inpName == null || inpName.isEmpty()) {
            return false;
        }

        String datName = this.project.getTemporaryDatFileName();
        datName = datName == null ? null : datName.trim();
        if (datName == null || datName.isEmpty()) {
            return false;
        }

        String logName = this.project.getLogFileName();
        logName = logName == null ? null : logName.trim();
        if (logName == null || logName.isEmpty()) {
            return false;
        }

        String errName = this.project.getErrFileName();
        errName = errName == null ? null : errName.trim();
        if (errName == null || errName.isEmpty()) {
            return false;
        }

        String tempName = this.project.getTemporaryDirectoryName();
        tempName = tempName == null ? null : tempName.trim();
        if (tempName == null || tempName.isEmpty()) {
            return false;
        }

        // The log and error names are queued before any later step can fail. The set ignores
        // duplicates, so repeated preparations do not queue a name twice.
        if (this.deletingFileNames == null) {
            this.deletingFileNames = new HashSet<>();
        }
        this.deletingFileNames.add(logName);
        this.deletingFileNames.add(errName);

        int index = -1;
        String pythonEnv = null;
        String reaxCtrName = null;
        boolean usingNNP = false;
        boolean usingGNNP = false;
        boolean usingSevenNet = false;

        // Only the pair_style command at the returned index is examined. Its first value is the
        // style name. For reax/c or reaxff, a control file other than "NULL" is remembered so it
        // is sent with the force fields; for example, "reaxff control.reax" yields reaxCtrName
        // "control.reax".
        index = input.indexOfCommand("pair_style");
        if (index > -1) {
            LMCommand lmCommandPair = input.getCommand(index);
            String[] lmValuesPair = lmCommandPair == null ? null : lmCommandPair.getValues();
            if (lmValuesPair != null && lmValuesPair.length > 1) {
                String pairStyleName = lmValuesPair[0];
                String controlFileName = lmValuesPair[1];
                if (pairStyleName != null && controlFileName != null) {
                    if (("reax/c".equals(pairStyleName) || "reaxff".equals(pairStyleName)) && !"NULL".equals(controlFileName)) {
                        reaxCtrName = controlFileName == null ? null : controlFileName.trim();
                    }
                }
            }

            // The three flags match either the exact style name or that name followed by "/" and a
            // suffix, so "gnnp" and "gnnp/x" both set usingGNNP, while "gnnpx" sets nothing.
            if (lmValuesPair != null && lmValuesPair.length > 0) {
                String lmValue = lmValuesPair[0];
                if (lmValue != null) {
                    if ("nnp".equals(lmValue) || lmValue.startsWith("nnp/")) {
                        usingNNP = true;
                    }
                }
            }

            if (lmValuesPair != null && lmValuesPair.length > 0) {
                String lmValue = lmValuesPair[0];
                if (lmValue != null) {
                    if ("gnnp".equals(lmValue) || lmValue.startsWith("gnnp/")) {
                        usingGNNP = true;
                    }
                }
            }

            if (lmValuesPair != null && lmValuesPair.length > 0) {
                String lmValue = lmValuesPair[0];
                if (lmValue != null) {
                    if ("e3gnn".equals(lmValue) || lmValue.startsWith("e3gnn/")) {
                        usingSevenNet = true;
                    }
                }
            }
        }

        this.inpFile = new File(directory, inpName);
        this.datFile = new File(directory, datName);

        LMRunningCommand runningCommand = null;
        // Precedence is NNP-on-GPU, then GNNP, then SevenNet. NNP on a queue without a GPU falls
        // through to the plain LAMMPS command and writes no GPU configuration.
        if (usingNNP && sshData.isUsingGPU(this.queueName)) {
            runningCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS_GPU);
            String gpuConfText = this.getGpuConf(sshData);
            if (gpuConfText != null && !gpuConfText.isEmpty()) {
                this.gpuConf = new String[] { this.project.getGpuConfFileName(), gpuConfText };
            }
        } else if (usingGNNP) {
            runningCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS_GNNP);
        } else if (usingSevenNet) {
            runningCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS_SEVENNET);
        } else {
            runningCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS);
        }
        // The command is built for a single process.
        runningCommand.setProcess(1);

        // The command words are joined with spaces, so a command of "a" and "b" becomes "a b"; an
        // empty result is treated as a configuration error.
        String[] command = runningCommand.getCommand(true);

        String lmpCommand = null;
        if (command != null && command.length > 0) {
            lmpCommand = String.join(" ", command);
        }

        if (lmpCommand == null || lmpCommand.isEmpty()) {
            throw new SSHRuntimeException("The command of LAMMPS is not defined.");
        }

        // The binary is named after the first command word; for example, "x" resolves to <server
        // bin dir>/bin/x.gz.
        if (withBinaryFile) {
            String binaryName = command[0];
            binaryName = binaryName == null ? null : binaryName.trim();
            if (binaryName == null || binaryName.isEmpty()) {
                return false;
            }

            this.binaryFile = new File(this.getServerBinDirectory(), "bin");
            this.binaryFile = new File(this.binaryFile, binaryName + ".gz");

            if (usingGNNP) {
                this.gnnpDriverFile = new File(this.getServerBinDirectory(), "gnnp.tgz");
            }
        }

        // For gnnp, pair_coeff values hold two atom selectors, then the model family at index 2,
        // then a model name or path at index 3. For chgnet, orb and fairchem, a "path" keyword at
        // index 3 moves the path to index 4. For example, "* * chgnet path /m/model Si" reads
        // "/m/model". matgl, mace, mace-off and mattersim always try index 3.
        if (usingGNNP || usingSevenNet) {
            index = input.indexOfCommand("pair_coeff");
            if (index > -1) {
                LMCommand lmCommandCoeff = input.getCommand(index);
                String[] lmValuesCoeff = lmCommandCoeff == null ? null : lmCommandCoeff.getValues();

                int pathIndex = -1;
                String dirName = null;

                if (usingGNNP) {
                    if (lmValuesCoeff != null && lmValuesCoeff.length > 3) {
                        pathIndex = 3;
                        String gnnpType = lmValuesCoeff[2];

                        // The matgl family uses the "m3gnet" Python environment, and mace-off
                        // shares the "mace" environment.
                        if ("matgl".equalsIgnoreCase(gnnpType)) {
                            pythonEnv = "m3gnet";
                            dirName = MatGLModelType.nameOfAdditionalDirectory();

                        } else if ("chgnet".equalsIgnoreCase(gnnpType)) {
                            pythonEnv = "chgnet";
                            dirName = CHGNetModelType.nameOfAdditionalDirectory();
                            if ("path".equals(lmValuesCoeff[3]) && lmValuesCoeff.length > 4) {
                                pathIndex = 4;
                            }

                        } else if ("mace".equalsIgnoreCase(gnnpType)) {
                            pythonEnv = "mace";
                            dirName = MACEModelType.nameOfAdditionalDirectory();
                            String modelName = lmValuesCoeff[3];
                            modelName = modelName == null ? null : modelName.trim();
                            if (withBinaryFile && modelName != null) {
                                // Only models that isLocalPreTrained accepts are shipped as
                                // <model>.tgz archives; any other model name ships nothing here.
                                if (MACEModelType.isLocalPreTrained(modelName)) {
                                    this.maceModelFile = new File(this.getServerBinDirectory(), modelName + ".tgz");
                                }
                            }

                        } else if ("mace-off".equalsIgnoreCase(gnnpType)) {
                            pythonEnv = "mace";
                            dirName = MACEOFFModelType.nameOfAdditionalDirectory();

                        } else if ("orb".equalsIgnoreCase(gnnpType)) {
                            pythonEnv = "orb";
                            dirName = OrbModelType.nameOfAdditionalDirectory();
                            if ("path".equals(lmValuesCoeff[3]) && lmValuesCoeff.length > 4) {
                                pathIndex = 4;
                            }

                        } else if ("mattersim".equalsIgnoreCase(gnnpType)) {
                            pythonEnv = "mattersim";
                            dirName = MatterSimModelType.nameOfAdditionalDirectory();

                        } else if ("fairchem".equalsIgnoreCase(gnnpType)) {
                            pythonEnv = "fairchem";
                            dirName = FAIRChemModelType.nameOfAdditionalDirectory();
                            if ("path".equals(lmValuesCoeff[3]) && lmValuesCoeff.length > 4) {
                                pathIndex = 4;
                            } else {
                                // A FAIRChem model archive is considered only when the "path" form
                                // is not used. The plain name at index 3 is still tried as a path
                                // below.
                                String modelName = lmValuesCoeff[3];
                                modelName = modelName == null ? null : modelName.trim();
                                if (withBinaryFile && modelName != null) {
                                    if (FAIRChemModelType.isLocalPreTrained(modelName)) {
                                        this.fairchemModelFile = new File(this.getServerBinDirectory(),
                                                modelName + ".tgz");
                                    }
                                }
                            }
                        }
                    }

                } else if (usingSevenNet) {
                    // For SevenNet, index 2 is parsed as a model count. "* * 1 model.pt" gives 1
                    // and reads the path at index 3. "* * model.pt Si" fails to parse, counts as 0
                    // and reads index 2.
                    if (lmValuesCoeff != null && lmValuesCoeff.length > 2) {
                        pathIndex = 2;
                        dirName = SevenNetModelType.nameOfAdditionalDirectory();

                        int numModels = 0;
                        try {
                            numModels = Integer.parseInt(lmValuesCoeff[2]);
                        } catch (Exception e) {
                            numModels = 0;
                        }

                        if (numModels > 0 && lmValuesCoeff.length > 3) {
                            pathIndex = 3;
                        }
                    }
                }

                // The path is used as written, so a relative path resolves against the JVM working
                // directory. Anything that exists, a file or a directory, is adopted; a path that
                // does not exist is silently ignored.
                if (pathIndex >= 0 && dirName != null && !dirName.isEmpty()) {
                    String path = lmValuesCoeff[pathIndex];
                    File file = path == null ? null : new File(path);
                    try {
                        if (file != null && file.exists()) {
                            this.userModelFile = file;
                            this.userModelDirName = Environments.getFilePaths().getProjectsName() + "/"
                                    + Environments.getFilePaths().getSystemName() + "/" + dirName;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The script is assembled in this order: the queue head, PATH setup when binaries are
        // sent, library-path setup for gnnp, a fresh temporary directory, the mpirun line, the
        // queue tail and finally the done marker.
        String submitContent = "";
        String scriptHead = sshData.getJobScriptHead(this.queueName);
        if (scriptHead != null) {
            submitContent += scriptHead;
        }

        if (withBinaryFile) {
            String scriptPath = this.getPathSettingScript(scriptHead, workDir);
            if (scriptPath != null && !scriptPath.trim().isEmpty()) {
                submitContent += scriptPath;
            }
        }

        if (usingGNNP) {
            String scriptPython = this.getPythonSettingScript(scriptHead, pythonEnv);
            if (scriptPython != null && !scriptPython.trim().isEmpty()) {
                submitContent += scriptPython;
            }
        }

        // The temporary directory is deleted and recreated so nothing from an earlier run survives
        // into this one.
        submitContent += ("rm -f -r " + tempName + "\n");
        submitContent += ("mkdir -p " + tempName + "\n");
        submitContent += "\n";

        // LAMMPS reads its input through stdin redirection ("< inpName"), and the server data
        // wraps that line with the log and error file names.
        String scriptMpi = sshData.getJobScriptMPI(this.queueName,
                lmpCommand + " < " + inpName, logName, errName);
        if (scriptMpi == null || scriptMpi.isEmpty()) {
            throw new SSHRuntimeException("The script does not have the command of `mpirun'.");
        }

        submitContent += scriptMpi;

        String scriptTail = sshData.getJobScriptTail(this.queueName);
        if (scriptTail != null) {
            submitContent += scriptTail;
        }

        submitContent += "\n";
        // The done marker is created after every other step, so its presence means the script
        // reached its end.
        submitContent += "touch " + SSHJob.DONE_FILE_NAME + "\n";

        if (submitContent.isEmpty()) {
            return false;
        }

        // Line endings are normalised to LF because the script runs on the remote shell.
        submitContent = submitContent.replace("\r\n", "\n");
        submitContent = submitContent.replace("\r", "\n");

        this.submitFile = new File(directory, "nanolabo.sh");
        boolean status = this.writeFile(this.submitFile, submitContent);
        if (!status) {
            throw new SSHRuntimeException("Cannot create the file: " + this.submitFile.getPath());
        }

        // The value is copied into an effectively final local so the lambda can capture it.
        String reaxName = reaxCtrName;
        // A file is accepted if it is the ReaxFF control file or ForceFieldUtil recognises it as a
        // ReaxFF, Tersoff-family, EAM-family or neural MD file. Empty names are rejected.
        this.forceFieldList = directory.listFiles((dir, name) -> {
            if (name == null || name.isEmpty()) {
                return false;
            }
            if (reaxName != null && name.equals(reaxName)) {
                return true;
            }
            if (ForceFieldUtil.isReaxFileName(name)) {
                return true;
            }
            if (ForceFieldUtil.isTersoffFamilyFileName(name)) {
                return true;
            }
            if (ForceFieldUtil.isEAMFamilyFileName(name)) {
                return true;
            }
            if (ForceFieldUtil.isNeuralMDFileName(name)) {
                return true;
            }

            return false;
        });

        return true;
    }

    /**
     * Builds a "mpi2Device" header followed by one device index per line, with negative indices
     * clamped to 0. For example, devices {1, -1} give "mpi2Device", "1", "0". It returns null when
     * the server data or the device list is missing or empty.
     */
    private String getGpuConf(SSHData sshData) {
        if (sshData == null) {
            return null;
        }

        int[] gpuDevices = sshData.getGpuDevices(this.queueName);
        if (gpuDevices == null || gpuDevices.length < 1) {
            return null;
        }

        String gpuConfText = "mpi2Device" + System.lineSeparator();
        for (int gpuDevice : gpuDevices) {
            gpuConfText += Math.max(gpuDevice, 0);
            gpuConfText += System.lineSeparator();
        }

        return gpuConfText;
    }

    /**
     * Builds a shell snippet that sets LD_LIBRARY_PATH for the chosen Python environment, in csh
     * or sh syntax depending on isCshScript(head).
     */
    private String getPythonSettingScript(String head, String env) {
        if (env != null) {
            env = env.trim();
        }

        String libraryPath = null;
        // Only a DummySSHServer consults the local PythonPath. Trailing slashes are stripped, so
        // "/opt/env/lib//" becomes "/opt/env/lib".
        if (this.sshServer instanceof DummySSHServer) {
            PythonPath pythonPath = PythonPath.getInstance(env);
            libraryPath = pythonPath == null ? null : pythonPath.getLibraryPath();
            while (libraryPath != null && !libraryPath.isEmpty() && libraryPath.endsWith("/")) {
                libraryPath = libraryPath.substring(0, libraryPath.length() - 1);
            }
        }

        // Fallback search list: the environment's lib directories under miniconda3 and anaconda3,
        // then the base lib directories. The "m3gnet" environment searches matgl before m3gnet.
        if (libraryPath == null || libraryPath.isBlank()) {
            if (env == null || env.isEmpty()) {
                libraryPath = "${HOME}/miniconda3/lib:${HOME}/anaconda3/lib";
            } else {
                if (env.equals("m3gnet")) {
                    libraryPath = "${HOME}/miniconda3/envs/matgl/lib:${HOME}/anaconda3/envs/matgl/lib"
                            + ":${HOME}/miniconda3/envs/m3gnet/lib:${HOME}/anaconda3/envs/m3gnet/lib"
                            + ":${HOME}/miniconda3/lib:${HOME}/anaconda3/lib";
                } else {
                    libraryPath = "${HOME}/miniconda3/envs/" + env + "/lib:${HOME}/anaconda3/envs/" + env + "/lib"
                            + ":${HOME}/miniconda3/lib:${HOME}/anaconda3/lib";
                }
            }
        }

        String libraryPathAdded = null;
        // If the script head mentions miniconda or anaconda, the conda paths go after the existing
        // LD_LIBRARY_PATH; otherwise they go in front.
        if (head != null && (head.indexOf("miniconda") > -1 || head.indexOf("anaconda") > -1)) {
            libraryPathAdded = "${LD_LIBRARY_PATH}:" + libraryPath;
        } else {
            libraryPathAdded = libraryPath + ":${LD_LIBRARY_PATH}";
        }

        String script = "";
        // When LD_LIBRARY_PATH is unset or empty, it is set to the library path alone, which
        // avoids a dangling ":" separator.
        if (isCshScript(head)) {
            script += "if !($?LD_LIBRARY_PATH) then\n";
            script += "  setenv LD_LIBRARY_PATH \"" + libraryPath + "\"\n";
            script += "else\n";
            script += "  setenv LD_LIBRARY_PATH \"" + libraryPathAdded + "\"\n";
            script += "endif\n";
            script += "\n";

        } else {
            script += "if [ -z \"${LD_LIBRARY_PATH}\" ]; then\n";
            script += "  export LD_LIBRARY_PATH=\"" + libraryPath + "\"\n";
            script += "else\n";
            script += "  export LD_LIBRARY_PATH=\"" + libraryPathAdded + "\"\n";
            script += "fi\n";
            script += "\n";
        }

        return script;
    }

    /**
     * Cancelling a job needs no cleanup here.
     */
    @Override
    protected void onSSHJobCanceled() {
    }

    /**
     * Deletes each queued log and error file from the project directory, then empties the queue
     * whatever each deletion returns.
     */
    @Override
    protected void onSSHJobPosting() {
        if (this.deletingFileNames == null || this.deletingFileNames.isEmpty()) {
            return;
        }

        File directory = this.project.getDirectory();
        if (directory == null) {
            return;
        }

        // When the project has a remote directory path, that path is carried on a TrackedFile so
        // the deletions refer to the remote copy of the directory.
        if (this.project.getDirectoryPathForRemote() != null) {
            TrackedFile directoryTracked = new TrackedFile(directory);
            directoryTracked.setPathForRemote(this.project.getDirectoryPathForRemote());
            directory = directoryTracked;
        }

        for (String name : this.deletingFileNames) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            TrackedFile file = new TrackedFile(directory, name);
            this.deleteFile(file);
        }

        this.deletingFileNames.clear();
    }

    /**
     * After the job is posted, the project directory is cleared and the project runtime is set
     * through LMRunningNode.
     */
    @Override
    protected void onSSHJobPosted(SSHJob<?> job) {
        LMRunningNode.clearProjectDirectory(this.project);
        LMRunningNode.setProjectRuntime(this.project);
    }
}
