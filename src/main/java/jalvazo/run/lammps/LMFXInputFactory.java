/*
 * Turns a project's LAMMPS input into the input a run will use, and writes that input and its data
 * to the project's temporary files. The setters store trimmed paths. Some are given directly and
 * others are derived from an SSHServer's work directory. createInput reads these paths while it
 * rewrites a copy of the input: read_data is pointed at the temporary data file, dump file names
 * get forward slashes for a Linux server, gnnp pair_style commands get a driver path, and
 * pair_coeff model paths inside a local model directory are moved to the matching server
 * directory. The setters only take effect if they are called before createInput.
 */
package jalvazo.run.lammps;

import jalvazo.com.env.Environments;
import jalvazo.com.ssh.DummySSHServer;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.data.LMData;
import jalvazo.input.lammps.gnnp.CHGNetModelType;
import jalvazo.input.lammps.gnnp.FAIRChemModelType;
import jalvazo.input.lammps.gnnp.MACEModelType;
import jalvazo.input.lammps.gnnp.MACEOFFModelType;
import jalvazo.input.lammps.gnnp.MatGLModelType;
import jalvazo.input.lammps.gnnp.MatterSimModelType;
import jalvazo.input.lammps.gnnp.OrbModelType;
import jalvazo.input.lammps.gnnp.SevenNetModelType;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.FXInputFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * All settings are off by default, so a fresh factory only rewrites read_data and writes the
 * files.
 */
public final class LMFXInputFactory extends FXInputFactory<LMProject, LMInput> {

    /**
     * When true, backslashes in dump file names become slashes and written files get "\n" line
     * ends.
     */
    private boolean linuxServer;
    /**
     * Base path that receives "/gnnp" and is appended to gnnp pair_style commands; null or empty
     * skips that step.
     */
    private String binDirectory;
    /**
     * This field and the seven below each hold the server directory for one model type; null or
     * empty leaves that type's pair_coeff paths unchanged.
     */
    private String matglDirectory;
    private String chgnetDirectory;
    private String maceDirectory;
    private String maceOffDirectory;
    private String orbDirectory;
    private String mattersimDirectory;
    private String fairchemDirectory;
    private String sevennetDirectory;

    public LMFXInputFactory() {
        super();

        this.linuxServer = false;
        this.binDirectory = null;
        this.matglDirectory = null;
        this.chgnetDirectory = null;
        this.maceDirectory = null;
        this.maceOffDirectory = null;
        this.orbDirectory = null;
        this.mattersimDirectory = null;
        this.fairchemDirectory = null;
        this.sevennetDirectory = null;
    }

    public boolean isLinuxServer() {
        return this.linuxServer;
    }

    public void setLinuxServer(boolean linuxServer) {
        this.linuxServer = linuxServer;
    }

    public void setBinDirectory(String binDirectory) {
        // A null value stays null, and a blank value becomes empty, which createInput treats the
        // same as unset.
        this.binDirectory = binDirectory == null ? null : binDirectory.trim();
    }

    /**
     * A DummySSHServer on Linux means the current local directory is used; otherwise the path
     * comes from the server's work directory, or is null when there is none.
     */
    public void setBinDirectory(SSHServer sshServer) {
        if (Environments.isLinux() && sshServer != null && sshServer instanceof DummySSHServer) {
            String binDir = null;

            File directory = new File(".");
            try {
                // The canonical path resolves "." and links, but it can throw, so the absolute
                // path below is the fallback.
                binDir = directory.getCanonicalPath();

            } catch (Exception e) {
                e.printStackTrace();
                binDir = null;
            }

            if (binDir == null || binDir.isBlank()) {
                binDir = directory.getAbsolutePath();
            }

            this.setBinDirectory(binDir);

            // The return keeps the server branch below from overwriting the local path.
            return;
        }

        SSHData sshData = sshServer == null ? null : sshServer.getData();
        String workDir = sshData == null ? null : sshData.getWorkDir();

        if (workDir != null && !workDir.isEmpty()) {
            this.setBinDirectory(SSHJobUnit.getBinaryDirectoryPath(workDir));

        } else {
            // The cast selects the String overload, because a bare null would match both
            // setBinDirectory methods.
            this.setBinDirectory((String) null);
        }
    }

    public void setMatGLDirectory(String matglDirectory) {
        this.matglDirectory = matglDirectory == null ? null : matglDirectory.trim();
    }

    /**
     * Each SSHServer overload below follows the same pattern: a null server, a DummySSHServer or a
     * missing work directory stores null, which leaves that model's paths unchanged.
     */
    public void setMatGLDirectory(SSHServer sshServer) {
        this.setMatGLDirectory(this.convertDirectoryName(sshServer, MatGLModelType.nameOfAdditionalDirectory()));
    }

    public void setCHGNetDirectory(String chgnetDirectory) {
        this.chgnetDirectory = chgnetDirectory == null ? null : chgnetDirectory.trim();
    }

    public void setCHGNetDirectory(SSHServer sshServer) {
        this.setCHGNetDirectory(this.convertDirectoryName(sshServer, CHGNetModelType.nameOfAdditionalDirectory()));
    }

    public void setMACEDirectory(String maceDirectory) {
        this.maceDirectory = maceDirectory == null ? null : maceDirectory.trim();
    }

    public void setMACEDirectory(SSHServer sshServer) {
        this.setMACEDirectory(this.convertDirectoryName(sshServer, MACEModelType.nameOfAdditionalDirectory()));
    }

    public void setMACEOFFDirectory(String maceoffDirectory) {
        this.maceOffDirectory = maceoffDirectory == null ? null : maceoffDirectory.trim();
    }

    public void setMACEOFFDirectory(SSHServer sshServer) {
        this.setMACEOFFDirectory(this.convertDirectoryName(sshServer, MACEOFFModelType.nameOfAdditionalDirectory()));
    }

    public void setOrbDirectory(String orbDirectory) {
        this.orbDirectory = orbDirectory == null ? null : orbDirectory.trim();
    }

    public void setOrbDirectory(SSHServer sshServer) {
        this.setOrbDirectory(this.convertDirectoryName(sshServer, OrbModelType.nameOfAdditionalDirectory()));
    }

    public void setMatterSimDirectory(String mattersimDirectory) {
        this.mattersimDirectory = mattersimDirectory == null ? null : mattersimDirectory.trim();
    }

    public void setMatterSimDirectory(SSHServer sshServer) {
        this.setMatterSimDirectory(this.convertDirectoryName(sshServer, MatterSimModelType.nameOfAdditionalDirectory()));
    }

    public void setFAIRChemDirectory(String fairchemDirectory) {
        this.fairchemDirectory = fairchemDirectory == null ? null : fairchemDirectory.trim();
    }

    public void setFAIRChemDirectory(SSHServer sshServer) {
        this.setFAIRChemDirectory(this.convertDirectoryName(sshServer, FAIRChemModelType.nameOfAdditionalDirectory()));
    }

    public void setSevenNetDirectory(String sevennetDirectory) {
        this.sevennetDirectory = sevennetDirectory == null ? null : sevennetDirectory.trim();
    }

    public void setSevenNetDirectory(SSHServer sshServer) {
        this.setSevenNetDirectory(this.convertDirectoryName(sshServer, SevenNetModelType.nameOfAdditionalDirectory()));
    }

    /**
     * Joins the work directory and the model's folder under the projects and system names; no
     * separator is added after workDir, so workDir must end with one.
     */
    private String convertDirectoryName(SSHServer sshServer, String dirName) {
        if (sshServer == null || sshServer instanceof DummySSHServer) {
            return null;
        }

        SSHData sshData = sshServer == null ? null : sshServer.getData();
        String workDir = sshData == null ? null : sshData.getWorkDir();
        if (workDir == null || workDir.isEmpty()) {
            return null;
        }

        String name = this.nameOfGNNDirectory(dirName);
        if (name == null || name.isEmpty()) {
            return null;
        }

        return workDir + name;
    }

    /**
     * Returns a relative path of the form projects/system/gnnName, or null for an empty name.
     */
    private String nameOfGNNDirectory(String gnnName) {
        if (gnnName == null || gnnName.isEmpty()) {
            return null;
        }

        return Environments.getFilePaths().getProjectsName()
                + "/" + Environments.getFilePaths().getSystemName()
                + "/" + gnnName;
    }

    @Override
    protected LMInput createInput(LMProject project) {
        if (project == null) {
            return null;
        }

        LMInput input = project.getInput();
        if (input == null) {
            return null;
        }

        // If the directory or a temporary name is missing, that file is not written, and the copy
        // is still returned.
        File directory = project.getDirectory();

        String inpName = project.getTemporaryInpFileName();
        inpName = inpName == null ? null : inpName.trim();

        String datName = project.getTemporaryDatFileName();
        datName = datName == null ? null : datName.trim();

        File inpFile = null;
        if (directory != null && inpName != null && !inpName.isEmpty()) {
            inpFile = new File(directory, inpName);
        }

        File datFile = null;
        if (directory != null && datName != null && !datName.isEmpty()) {
            datFile = new File(directory, datName);
        }

        // Every edit below targets this copy, while the data written later is taken from the
        // project's own input.
        LMInput inputCopy = input.copy();

        // Each rewrite removes a command and adds its replacement at the same index, so this count
        // stays valid for every bounds check below.
        int numComm = inputCopy.numCommands();

        int indexReadData = inputCopy.indexOfCommand("read_data");
        // The whole read_data command is replaced, so any arguments after the original file name
        // are dropped.
        if (0 <= indexReadData && indexReadData < numComm && datName != null && !datName.isEmpty()) {
            inputCopy.removeCommand(indexReadData);
            inputCopy.addCommand(indexReadData, "read_data " + datName);
        }

        // In a LAMMPS dump command the file name is the fifth value, after ID, group, style and N;
        // for example "dump 1 all custom 100 out\a.txt" becomes "out/a.txt".
        if (this.linuxServer) {
            int[] indexes = inputCopy.indexesOfCommand("dump");
            if (indexes != null && indexes.length > 0) {
                for (int index : indexes) {
                    if (0 <= index && index < numComm) {
                        LMCommand command = inputCopy.getCommand(index);
                        if (command == null) {
                            continue;
                        }

                        String key = command.getKey();
                        if (key == null || key.isEmpty()) {
                            continue;
                        }

                        String[] values = command.getValues();
                        if (values == null || values.length <= 4) {
                            continue;
                        }

                        String name = values[4];
                        if (name != null) {
                            values[4] = name.replace('\\', '/');
                        }

                        // The command is rebuilt from the edited values rather than relying on the
                        // values array being shared with the stored command.
                        inputCopy.removeCommand(index);
                        inputCopy.addCommand(index, new LMCommand(key, values));
                    }
                }
            }
        }

        // For example, with binDirectory "/w/bin", "pair_style gnnp" becomes "pair_style gnnp
        // /w/bin/gnnp"; other pair styles are left unchanged.
        if (this.binDirectory != null && !this.binDirectory.isEmpty()) {
            int[] indexes = inputCopy.indexesOfCommand("pair_style");
            if (indexes != null && indexes.length > 0) {
                for (int index : indexes) {
                    if (0 <= index && index < numComm) {
                        LMCommand command = inputCopy.getCommand(index);
                        if (command == null) {
                            continue;
                        }

                        String key = command.getKey();
                        if (key == null || key.isEmpty()) {
                            continue;
                        }

                        String[] values = command.getValues();
                        if (values == null || values.length < 1) {
                            continue;
                        }

                        String pythonDriver = null;
                        if (values[0] != null && (
                                ("gnnp".equals(values[0]) || values[0].startsWith("gnnp/"))
                                )) {
                            pythonDriver = "/gnnp";
                        }
                        if (pythonDriver == null || pythonDriver.isEmpty()) {
                            continue;
                        }

                        // The array is one slot longer so the driver path goes after all existing
                        // values.
                        String[] extendedValues = new String[values.length + 1];
                        for (int k = 0; k < values.length; k++) {
                            extendedValues[k] = values[k];
                        }

                        extendedValues[values.length] = this.binDirectory + pythonDriver;

                        inputCopy.removeCommand(index);
                        inputCopy.addCommand(index, new LMCommand(key, extendedValues));
                    }
                }
            }
        }

        // Paths are mapped only when at least one model directory is set, which happens only for a
        // real, non-dummy server.
        if ((this.matglDirectory != null && !this.matglDirectory.isEmpty())
                || (this.chgnetDirectory != null && !this.chgnetDirectory.isEmpty())
                || (this.maceDirectory != null && !this.maceDirectory.isEmpty())
                || (this.maceOffDirectory != null && !this.maceOffDirectory.isEmpty())
                || (this.orbDirectory != null && !this.orbDirectory.isEmpty())
                || (this.mattersimDirectory != null && !this.mattersimDirectory.isEmpty())
                || (this.fairchemDirectory != null && !this.fairchemDirectory.isEmpty())
                || (this.sevennetDirectory != null && !this.sevennetDirectory.isEmpty())
                ) {

            boolean isGNNP = false;
            boolean isSevenNet = false;
            // The single pair_style returned here decides how every pair_coeff is treated.
            LMCommand pairStyleCommand = inputCopy.getCommand("pair_style");
            String pairStyleValue = pairStyleCommand == null ? null : pairStyleCommand.getValue();
            if (pairStyleValue != null) {
                if ("gnnp".equals(pairStyleValue) || pairStyleValue.startsWith("gnnp/")) {
                    isGNNP = true;

                } else if ("e3gnn".equals(pairStyleValue) || pairStyleValue.startsWith("e3gnn/")) {
                    isSevenNet = true;
                }
            }

            if (isGNNP || isSevenNet) {
                int[] indexes = inputCopy.indexesOfCommand("pair_coeff");
                if (indexes != null && indexes.length > 0) {
                    for (int index : indexes) {
                        if (0 <= index && index < numComm) {
                            LMCommand command = inputCopy.getCommand(index);
                            if (command == null) {
                                continue;
                            }

                            String key = command.getKey();
                            if (key == null || key.isEmpty()) {
                                continue;
                            }

                            String[] values = command.getValues();
                            if (values == null) {
                                continue;
                            }

                            // pathIndex marks the value that holds the model file; -1 means no
                            // usable path was found.
                            int pathIndex = -1;
                            String gnnpDirPath = null;
                            File gnnpDirectory = null;
                            if (isGNNP) {
                                // For gnnp, values[2] names the model type and the path is at
                                // index 3, or at index 4 after a "path" keyword for chgnet, orb
                                // and fairchem. For example, "pair_coeff * * chgnet path /m/x.pt"
                                // gives pathIndex 4. An unknown type leaves gnnpDirPath null, so
                                // the command is skipped.
                                if (values.length <= 3) {
                                    continue;
                                }

                                pathIndex = 3;

                                String gnnpType = values[2];
                                if ("matgl".equalsIgnoreCase(gnnpType)) {
                                    gnnpDirPath = this.matglDirectory;
                                    gnnpDirectory = MatGLModelType.getAdditionalDirectory();

                                } else if ("chgnet".equalsIgnoreCase(gnnpType)) {
                                    gnnpDirPath = this.chgnetDirectory;
                                    gnnpDirectory = CHGNetModelType.getAdditionalDirectory();
                                    if ("path".equals(values[3]) && values.length > 4) {
                                        pathIndex = 4;
                                    }

                                } else if ("mace".equalsIgnoreCase(gnnpType)) {
                                    gnnpDirPath = this.maceDirectory;
                                    gnnpDirectory = MACEModelType.getAdditionalDirectory();

                                } else if ("mace-off".equalsIgnoreCase(gnnpType)) {
                                    gnnpDirPath = this.maceOffDirectory;
                                    gnnpDirectory = MACEOFFModelType.getAdditionalDirectory();

                                } else if ("orb".equalsIgnoreCase(gnnpType)) {
                                    gnnpDirPath = this.orbDirectory;
                                    gnnpDirectory = OrbModelType.getAdditionalDirectory();
                                    if ("path".equals(values[3]) && values.length > 4) {
                                        pathIndex = 4;
                                    }

                                } else if ("mattersim".equalsIgnoreCase(gnnpType)) {
                                    gnnpDirPath = this.mattersimDirectory;
                                    gnnpDirectory = MatterSimModelType.getAdditionalDirectory();

                                } else if ("fairchem".equalsIgnoreCase(gnnpType)) {
                                    gnnpDirPath = this.fairchemDirectory;
                                    gnnpDirectory = FAIRChemModelType.getAdditionalDirectory();
                                    if ("path".equals(values[3]) && values.length > 4) {
                                        pathIndex = 4;
                                    }
                                }

                            } else if (isSevenNet) {
                                // For SevenNet the path is values[2], unless values[2] is a
                                // positive model count followed by more values. For example,
                                // "pair_coeff * * 2 a.pth b.pth" gives pathIndex 3 and maps only
                                // the first path.
                                if (values.length <= 2) {
                                    continue;
                                }

                                pathIndex = 2;

                                gnnpDirPath = this.sevennetDirectory;
                                gnnpDirectory = SevenNetModelType.getAdditionalDirectory();

                                int numModels = 0;
                                try {
                                    // Text that is not a number throws; the value is then treated
                                    // as the path itself.
                                    numModels = Integer.parseInt(values[2]);

                                } catch (Exception e) {
                                    numModels = 0;
                                }

                                if (numModels > 0 && values.length > 3) {
                                    pathIndex = 3;
                                }
                            }

                            if (pathIndex < 0) {
                                continue;
                            }

                            if (gnnpDirPath == null || gnnpDirPath.isEmpty()) {
                                continue;
                            }

                            if (gnnpDirectory == null) {
                                continue;
                            }

                            boolean commandChanged = false;
                            String path = values[pathIndex];
                            // Only files that exist on the local machine are mapped, because their
                            // location decides the new path.
                            File file = path == null ? null : new File(path);

                            boolean hasFile = false;
                            try {
                                if (file != null && file.exists()) {
                                    hasFile = true;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                hasFile = false;
                            }

                            if (hasFile) {
                                File parent = file.getParentFile();

                                String sevenNetName = null;
                                // In the SevenNet form without a count, the model sits one folder
                                // deeper: the folder name is kept and the folder above it is
                                // compared instead.
                                if (isSevenNet && pathIndex == 2) {
                                    sevenNetName = parent == null ? null : parent.getName();
                                    parent = parent == null ? null : parent.getParentFile();
                                }

                                // File.equals compares path strings, not resolved locations, so
                                // the parent must be spelled the same way as the model directory.
                                if (parent != null && gnnpDirectory.equals(parent)) {
                                    String name = file.getName();

                                    if (sevenNetName != null && !sevenNetName.isEmpty()
                                            && name != null && !name.isEmpty()) {
                                        name = sevenNetName + "/" + name;
                                    }

                                    if (name != null && !name.isEmpty()) {
                                        // For example, a gnnpDirPath of "/w/P/S/matgl" and the
                                        // file "m.pt" give "/w/P/S/matgl/m.pt"; for SevenNet the
                                        // name becomes "sub/m.pth".
                                        values[pathIndex] = gnnpDirPath + "/" + name;
                                        commandChanged = true;
                                    }
                                }
                            }

                            if (commandChanged) {
                                inputCopy.removeCommand(index);
                                inputCopy.addCommand(index, new LMCommand(key, values));
                            }
                        }
                    }
                }
            }
        }

        // This starts true, so a file that is skipped for lack of a name or directory does not
        // count as a failure.
        boolean written = true;
        if (inputCopy != null && inpFile != null) {
            written = this.writeObject(inputCopy, inpFile);
        }

        LMData data = input.getData();
        if (data != null && datFile != null) {
            // The write comes before "&& written", so the data file is still written after the
            // input file has failed.
            written = this.writeObject(data, datFile) && written;
        }

        // Null when a file could not be written, so that no run starts on a missing or stale file.
        return written ? inputCopy : null;
    }

    /**
     * Writes the object's toString text, replacing any existing file; it returns false for a null
     * object or file, or on any write error.
     */
    private boolean writeObject(Object obj, File file) {
        if (obj == null || file == null) {
            return false;
        }

        String content = obj.toString();
        if (this.linuxServer && content != null && !content.isEmpty()) {
            // CRLF is replaced before lone CR, because the reverse order would turn each "\r\n"
            // into two line breaks.
            content = content.replace("\r\n", "\n");
            content = content.replace("\r", "\n");
        }

        PrintWriter writer = null;
        try {
            // FileWriter uses the platform's default character encoding.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            if (content != null) {
                writer.print(content);
            }
            // PrintWriter keeps its write errors (a full disk) to itself until asked.
            return !writer.checkError();

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            if (writer != null) {
                // checkError has already flushed the buffer, so closing here only releases the
                // file.
                writer.close();
            }
        }
    }
}
