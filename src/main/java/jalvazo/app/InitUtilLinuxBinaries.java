/*
 * Prepares the executables and archives that Linux jobs use, but only on Linux and only when a
 * project path is configured. prepareLinuxBinaries creates the binary root directory and its bin
 * subdirectory under that path. It then starts four unjoined threads, so it returns at once while
 * copying continues. One thread gzips each executable into bin, one tars the MPI tree and one
 * packs each model bundle into a .tgz in the root. The last removes old binary directories from
 * the project directory. Copying helpers skip any output already finished and rebuild one left
 * half-done, and every helper reports failure as false after printing any exception.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.parallel.Parallel;
import jalvazo.com.parallel.SimpleParallel;
import jalvazo.com.ssh.job.SSHJobUnit;

import java.io.File;

public final class InitUtilLinuxBinaries {

    /**
     * Caps the worker count per parallel copy at 4, or fewer on smaller machines: with 2 CPUs
     * reported, each parallel copy uses 2 workers.
     */
    private static final int NUM_COPYING_THREADS = Math.min(4, Environments.getMaxCPUs());

    /**
     * Each row is {source subdirectory under exec.LINUX, executable name}; several rows share a
     * subdirectory, but each executable name must be unique because all land flat in bin.
     */
    private static final String[][] BINARIES = {
        {"lammps_parallel", "lammps"},
        {"lammps_parallel", "lammps_gnnp"},
        {"lammps_parallel", "lammps_gpu"},
        {"qe_parallel", "pw.x"},
        {"qe_parallel", "pp.x"},
        {"qe_parallel", "bands.x"},
        {"qe_parallel", "dos.x"},
        {"qe_parallel", "projwfc.x"},
        {"qe_parallel", "cp.x"},
        {"qe_parallel", "ph.x"},
        {"qe_parallel", "q2r.x"},
        {"qe_parallel", "dynmat.x"},
        {"qe_parallel", "matdyn.x"},
        {"qe_parallel", "turbo_eels.x"},
        {"qe_parallel", "turbo_lanczos.x"},
        {"qe_parallel", "turbo_spectrum.x"},
        {"qe_parallel", "xspectra.x"},
        {"qe_parallel", "gipaw.x"},
        {"qe_parallel", "neb.x"},
        {"neuralmd", "sannp"},
        {"neuralmd", "sannp_gpu"},
        {"neuralmd", "slhmc"},
    };

    /**
     * Each row is {model name, model file}; the model name becomes both the staging directory and
     * the archive name.
     */
    private static final String[][] MACE_OSAKA24_MODELS = {
        {"mace-osaka24-small", "mace-osaka24-small.model"},
        {"mace-osaka24-medium", "mace-osaka24-medium.model"},
        {"mace-osaka24-large", "mace-osaka24-large.model"},
    };

    private static final String[][] FAIRCHEM_MODELS = {
        {"EquiformerV2-31M-OMat", "eqV2_31M_omat.pt"},
        {"EquiformerV2-86M-OMat", "eqV2_86M_omat.pt"},
        {"EquiformerV2-153M-OMat", "eqV2_153M_omat.pt"},
        {"EquiformerV2-31M-OMat-Alex-MP", "eqV2_31M_omat_mp_salex.pt"},
        {"EquiformerV2-86M-OMat-Alex-MP", "eqV2_86M_omat_mp_salex.pt"},
        {"EquiformerV2-153M-OMat-Alex-MP", "eqV2_153M_omat_mp_salex.pt"},
    };

    private InitUtilLinuxBinaries() {
    }

    /**
     * Returns before starting any thread if either directory cannot be created, so the copy
     * threads can assume both exist.
     */
    protected static void prepareLinuxBinaries() {
        if (!Environments.isLinux()) {
            return;
        }

        String projPath = Environments.getProjectsPathRegular();
        if (projPath == null || projPath.isEmpty()) {
            return;
        }

        File projDir = new File(projPath);
        File rootDir = new File(projDir, SSHJobUnit.BINARY_DIRECTORY_NAME);
        File binDir = new File(rootDir, "bin");

        boolean status = true;
        try {
            // mkdirs is needed because neither the root nor bin may exist yet; a false result from
            // mkdirs stops the whole preparation.
            if (status && !rootDir.isDirectory()) {
                status = status && rootDir.mkdirs();
            }
            if (status && !binDir.isDirectory()) {
                status = status && binDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        if (!status) {
            return;
        }

        // Nothing waits on these threads or reads their boolean results, so callers cannot tell
        // when copying finishes or whether it failed.
        Thread threadBin = new Thread(() -> copyBinaries(binDir, BINARIES));
        threadBin.start();

        Thread threadMPI = new Thread(() -> copyMPI(rootDir));
        threadMPI.start();

        Thread threadGNNP = new Thread(() -> copyGNNP(rootDir));
        threadGNNP.start();

        Thread threadDel = new Thread(() -> deleteOldBinaries(projDir));
        threadDel.start();
    }

    /**
     * Recursively deletes each project-directory entry whose name starts with ".nanobin", stopping
     * at the first failed deletion; no matches counts as success.
     */
    private static boolean deleteOldBinaries(File projDir) {
        try {
            File[] oldBinDirs = projDir.listFiles((File dir, String name) -> {
                if (name == null || name.isEmpty()) {
                    return false;
                }
                // Checked before the older prefix so the current binary directory, and anything
                // sharing its name prefix, is never selected for deletion even if it also matches
                // ".nanobin".
                if (name.startsWith(SSHJobUnit.BINARY_DIRECTORY_NAME)) {
                    return false;
                }
                if (name.startsWith(".nanobin")) {
                    return true;
                }
                return false;
            });

            if (oldBinDirs == null || oldBinDirs.length < 1) {
                return true;
            }

            for (File oldBinDir : oldBinDirs) {
                if (oldBinDir != null) {
                    if (!FileTools.deleteAllFiles(oldBinDir, false)) {
                        return false;
                    }
                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies and gzips each listed executable in parallel; an entry with a missing source or a bad
     * row fails, and the rule from Parallel.booleanAndRule merges the per-entry results.
     */
    private static boolean copyBinaries(File binDir, String[][] binaries) {
        if (binDir == null) {
            return false;
        }

        if (binaries == null || binaries.length < 1) {
            return false;
        }

        Parallel<String[], Boolean> parallel = new SimpleParallel<>(binaries);
        parallel.setNumThreads(NUM_COPYING_THREADS);
        parallel.setSumRule(Parallel.booleanAndRule());
        Boolean totStatus = parallel.forEach((String[] binary) -> {
            if (binary == null || binary.length < 2) {
                return false;
            }

            String dirName = binary[0];
            if (dirName == null || dirName.isEmpty()) {
                return false;
            }

            String exeName = binary[1];
            if (exeName == null || exeName.isEmpty()) {
                return false;
            }

            // The source path is relative to the working directory, so the executables are found
            // only when the process runs from the install directory; for {"qe_parallel", "pw.x"}
            // this is exec.LINUX/qe_parallel/pw.x, copied to bin/pw.x.
            File srcFile = new File("exec.LINUX", dirName);
            srcFile = new File(srcFile, exeName);
            File dstFile = new File(binDir, exeName);
            File zipFile = new File(binDir, exeName + ".gz");

            try {
                if (!srcFile.isFile()) {
                    return false;
                }
                // already compressed and no leftover copy: nothing to do
                if (zipFile.isFile() && !dstFile.isFile()) {
                    return true;
                }
                // A plain copy present here means a previous run stopped before compressing, so
                // both outputs are removed and rebuilt from the source.
                if (dstFile.isFile() && !FileTools.deleteAllFiles(dstFile, false)) {
                    return false;
                }
                if (zipFile.isFile() && !FileTools.deleteAllFiles(zipFile, false)) {
                    return false;
                }
                if (!FileTools.copyFile(srcFile, dstFile, false)) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // gzip runs inside bin on the bare name, replacing bin/pw.x with bin/pw.x.gz; a
            // nonzero exit fails the entry.
            return executeCommand(
                new String[] {"gzip", dstFile.getName()}, binDir);
        });

        // A null total from the parallel run counts as failure.
        return totStatus != null && totStatus;
    }

    private static boolean copyMPI(File rootDir) {
        if (rootDir == null) {
            return false;
        }

        File srcDir = new File("exec.LINUX", "mpi");
        return copyAndTar(rootDir, srcDir, "mpi");
    }

    /**
     * Copies srcDir to rootDir/dstName, archives it as rootDir/dstName.tgz, then removes the copy;
     * for "mpi" the result is rootDir/mpi.tgz holding a top-level mpi directory.
     */
    private static boolean copyAndTar(File rootDir, File srcDir, String dstName) {
        if (rootDir == null) {
            return false;
        }

        if (srcDir == null) {
            return false;
        }

        if (dstName == null || dstName.isEmpty()) {
            return false;
        }

        File dstDir = new File(rootDir, dstName);
        File dstFile = new File(rootDir, dstName + ".tgz");

        try {
            if (!srcDir.isDirectory()) {
                return false;
            }
            // An archive with no leftover staging directory means an earlier run completed, so it
            // is kept; otherwise the staging copy and archive are removed and rebuilt.
            if (dstFile.isFile() && !dstDir.isDirectory()) {
                return true;
            }
            if (dstDir.isDirectory() && !FileTools.deleteAllFiles(dstDir, false)) {
                return false;
            }
            if (dstFile.isFile() && !FileTools.deleteAllFiles(dstFile, false)) {
                return false;
            }
            if (!FileTools.copyAllFiles(srcDir, dstDir, false)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // tar runs in rootDir with relative names so the archive entries start at dstName rather
        // than at an absolute path.
        boolean status = executeCommand(
            new String[] {"tar", "czf", dstFile.getName(), dstDir.getName()}, rootDir);

        try {
            // The staging copy is removed even when tar failed, and a failed deletion overrides
            // the tar result.
            if (!FileTools.deleteAllFiles(dstDir, false)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return status;
    }

    /**
     * Builds all three model bundle groups in sequence and succeeds only if every group does; all
     * three run even after one fails.
     */
    private static boolean copyGNNP(File rootDir) {
        if (rootDir == null) {
            return false;
        }

        boolean statusGnnp = copyGNNP(rootDir,
            null,
            new String[][] {{"gnnp", "gnnp_driver.py"}},
            "LICENSE");

        boolean statusMaceOsaka24 = copyGNNP(rootDir,
            "mace-osaka24",
            MACE_OSAKA24_MODELS,
            "LICENSE", "README.md");

        boolean statusFairchemOmat24 = copyGNNP(rootDir,
            "fairchem-omat24",
            FAIRCHEM_MODELS,
            "LICENSE", "README.md");

        if (statusGnnp && statusMaceOsaka24 && statusFairchemOmat24) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Packs one .tgz per model in parallel; each archive holds a gnnp directory with the model
     * file plus the extra files, nested under subName when one is given.
     */
    private static boolean copyGNNP(File rootDir, String subName, String[][] models, String... fileNames) {
        if (rootDir == null) {
            return false;
        }

        if (models == null || models.length < 1) {
            return false;
        }

        Parallel<String[], Boolean> parallel = new SimpleParallel<>(models);
        parallel.setNumThreads(NUM_COPYING_THREADS);
        parallel.setSumRule(Parallel.booleanAndRule());
        Boolean totStatus = parallel.forEach((String[] model) -> {
            if (model == null || model.length < 2) {
                return false;
            }

            String modelName = model[0];
            if (modelName == null || modelName.isEmpty()) {
                return false;
            }

            String fileName = model[1];
            if (fileName == null || fileName.isEmpty()) {
                return false;
            }

            // Each model gets its own staging directory, so parallel workers never share files
            // even though they copy the same extra files.
            File tmpDir = new File(rootDir, modelName);
            File zipFile = new File(rootDir, modelName + ".tgz");

            // With a null subName and model {"gnnp", "gnnp_driver.py"}, gnnp/gnnp_driver.py and
            // gnnp/LICENSE are staged in rootDir/gnnp/gnnp and packed as rootDir/gnnp.tgz.
            File srcDir = new File("gnnp");
            File dstDir = new File(tmpDir, "gnnp");
            if (subName != null && !subName.isEmpty()) {
                srcDir = new File(srcDir, subName);
                dstDir = new File(dstDir, subName);
            }

            try {
                if (!srcDir.isDirectory()) {
                    return false;
                }
                if (zipFile.isFile() && !tmpDir.isDirectory()) {
                    return true;
                }
                if (tmpDir.isDirectory() && !FileTools.deleteAllFiles(tmpDir, false)) {
                    return false;
                }
                if (zipFile.isFile() && !FileTools.deleteAllFiles(zipFile, false)) {
                    return false;
                }

                // the model file comes first, followed by the extra files
                String[] allFileNames = null;
                if (fileNames != null && fileNames.length > 0) {
                    allFileNames = new String[fileNames.length + 1];
                    allFileNames[0] = fileName;
                    for (int i = 0; i < fileNames.length; i++) {
                        allFileNames[i + 1] = fileNames[i];
                    }
                } else {
                    allFileNames = new String[] {fileName};
                }

                // Staging only proceeds if every nonempty listed name exists in the source; one
                // missing file fails that model.
                if (!dstDir.isDirectory()) {
                    dstDir.mkdirs();
                }

                for (String name : allFileNames) {
                    if (name != null && !name.isEmpty()) {
                        File srcFile = new File(srcDir, name);
                        File dstFile = new File(dstDir, name);
                        if (!srcFile.isFile()) {
                            return false;
                        }
                        if (!FileTools.copyFile(srcFile, dstFile, false)) {
                            return false;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // tar runs inside the staging directory and writes one level up, so the archive lands
            // in rootDir while its entries start at gnnp.
            boolean status = executeCommand(
                new String[] {"tar", "czf", "../" + zipFile.getName(), "gnnp"}, tmpDir);

            try {
                // Staging is deleted whatever tar returned, and a failed deletion makes the model
                // fail.
                if (!FileTools.deleteAllFiles(tmpDir, false)) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return status;
        });

        return totStatus != null && totStatus;
    }

    /**
     * Runs a command in the given directory, or the current one when null, and treats only exit
     * code 0 as success.
     */
    private static boolean executeCommand(String[] command, File directory) {
        if (command == null || command.length < 1) {
            return false;
        }

        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            if (directory != null) {
                builder.directory(directory);
            }

            Process process = builder.start();
            // Blocks the calling worker until the process exits, which keeps each archive complete
            // before its staging files are deleted.
            int endCode = process.waitFor();
            if (endCode == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
