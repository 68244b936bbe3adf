/*
 * Builds a LAMMPS project from an XYZ file, all in the constructor. The file is parsed into a
 * Cell, a fresh folder is made under the projects path, and the source file is copied there. An
 * LMInput over LMData of that cell is then filled with a fixed NVT run at 300 K. The getters hand
 * out the folder, the cell, the input, and the fixed file names that runners use for the input,
 * data, log, error, temporary folder and GPU configuration.
 */
package jalvazo.project.lammps;

import jalvazo.atoms.model.Cell;
import jalvazo.com.env.Environments;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.data.LMData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A LAMMPS project made from an XYZ file, in a folder of its own under the projects folder: the
 * structure (its Cell), the data file and the input. The box is the extended-XYZ Lattice="..."
 * when the file has one, else the bounding box of the atoms plus VACUUM on each axis.
 */
public class LMProject {

    private static final double VACUUM = 10.0;

    /**
     * Captures the quoted text after Lattice=, with the key in any case, as in Lattice="5.0 0 0 0
     * 5.0 0 0 0 5.0".
     */
    private static final Pattern LATTICE = Pattern.compile("Lattice\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private static final String INP_NAME = "lammps.inp";

    private static final String DAT_NAME = "lammps.data";

    private static final String LOG_NAME = "lammps.log";

    private static final String ERR_NAME = "lammps.err";

    private static final String TEMP_NAME = "temp";

    private static final String GPU_CONF_NAME = "gpu.conf";

    private final File directory;

    private final Cell cell;

    private final LMInput input;

    public LMProject(File structureFile) throws IOException {
        this.cell = readXYZ(structureFile);

        String projectsPath = Environments.getProjectsPathRegular();
        if (projectsPath == null) {
            throw new IOException("Cannot make the projects folder.");
        }

        // Strips only the last extension: "water.xyz" gives "water", "a.b.xyz" gives "a.b", and a
        // name with no dot stays as it is.
        String name = structureFile.getName().replaceFirst("\\.[^.]*$", "");
        File dir = new File(projectsPath, name);
        // Never reuses a folder: if "water" exists, the next tries are "water_2", "water_3" and so
        // on, so an earlier project is not overwritten.
        for (int i = 2; dir.exists(); i++) {
            dir = new File(projectsPath, name + "_" + i);
        }
        if (!dir.mkdirs()) {
            throw new IOException("Cannot make the folder: " + dir.getPath());
        }
        this.directory = dir;
        Files.copy(structureFile.toPath(), new File(dir, structureFile.getName()).toPath());

        this.input = new LMInput(this.directory, new LMData(this.cell));
        this.input.addCommand("units metal");
        this.input.addCommand("atom_style atomic");
        this.input.addCommand("boundary p p p");
        this.input.addCommand("read_data " + DAT_NAME);
        this.input.addCommand("velocity all create 300.0 12345 dist gaussian");
        this.input.addCommand("fix 1 all nvt temp 300.0 300.0 0.1");
        this.input.addCommand("timestep 0.0005");
        this.input.addCommand("thermo 10");
        // The dump goes into the temporary folder, which LMRunningNode.clearProjectDirectory
        // removes before the next run.
        this.input.addCommand("dump 1 all atom 10 " + TEMP_NAME + File.separator + "dump.lammpstrj");
        this.input.addCommand("run 1000");
    }

    /**
     * Expects the atom count on line one, a comment line that is searched for Lattice=, then one
     * "element x y z" line per atom; extra columns are ignored.
     */
    private static Cell readXYZ(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        try {
            // Any RuntimeException from here on is rethrown as an IOException with this file's
            // path. Examples are a non-numeric count, too few lines, too few columns, or fewer
            // than nine lattice numbers.
            int num = Integer.parseInt(lines.get(0).trim());
            String[][] atoms = new String[num][];
            double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
            double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
            for (int i = 0; i < num; i++) {
                atoms[i] = lines.get(i + 2).trim().split("\\s+");
                for (int k = 0; k < 3; k++) {
                    double x = Double.parseDouble(atoms[i][k + 1]);
                    min[k] = Math.min(min[k], x);
                    max[k] = Math.max(max[k], x);
                }
            }

            double[] shift = new double[3];
            double[][] lattice = new double[3][3];
            Matcher matcher = LATTICE.matcher(lines.get(1));
            if (matcher.find()) {
                String[] values = matcher.group(1).trim().split("\\s+");
                for (int k = 0; k < 9; k++) {
                    // The nine numbers fill the rows in order, three per row, and the atom
                    // coordinates are kept as read.
                    lattice[k / 3][k % 3] = Double.parseDouble(values[k]);
                }
            } else {
                // the atoms in the middle of their bounding box
                for (int k = 0; k < 3; k++) {
                    // Example: x from 1.0 to 4.0 gives a side of 3.0 + 10.0 = 13.0 and a shift of
                    // 5.0 - 1.0 = 4.0, so the atoms land at 5.0 to 8.0 with 5.0 of space on each
                    // side. With no atoms the box is a VACUUM cube and nothing is shifted.
                    lattice[k][k] = num > 0 ? (max[k] - min[k] + VACUUM) : VACUUM;
                    shift[k] = num > 0 ? (0.5 * VACUUM - min[k]) : 0.0;
                }
            }

            Cell cell = new Cell(lattice);
            for (String[] atom : atoms) {
                cell.addAtom(atom[0], Double.parseDouble(atom[1]) + shift[0],
                        Double.parseDouble(atom[2]) + shift[1], Double.parseDouble(atom[3]) + shift[2]);
            }

            return cell;

        } catch (RuntimeException e) {
            throw new IOException("Not an XYZ file: " + file.getPath(), e);
        }
    }

    public File getDirectory() {
        return this.directory;
    }

    /**
     * Null: the project lives on this machine.
     */
    public String getDirectoryPathForRemote() {
        return null;
    }

    public Cell getCell() {
        return this.cell;
    }

    public LMInput getInput() {
        return this.input;
    }

    public LMData getData() {
        return this.input.getData();
    }

    public String getTemporaryInpFileName() {
        return INP_NAME;
    }

    public String getTemporaryDatFileName() {
        return DAT_NAME;
    }

    public String getLogFileName() {
        return LOG_NAME;
    }

    public String getErrFileName() {
        return ERR_NAME;
    }

    public String getTemporaryDirectoryName() {
        return TEMP_NAME;
    }

    public String getGpuConfFileName() {
        return GPU_CONF_NAME;
    }
}
