/*
 * Collects, before a job is posted, everything SSHJob sends: the script, input files, in-memory
 * input texts, binaries and heavy files. The maps keep insertion order, so files are sent in the
 * order they were added. The fields are package-private because SSHJob reads them directly.
 */
package jalvazo.com.ssh.job;

import jalvazo.com.env.Environments;
import jalvazo.com.ssh.transport.Transportable;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a job sends and runs: the job script, the input files, the program's binaries and heavy
 * files such as models.
 */
public class SSHJobUnit {

    /**
     * The folder of the program's binaries, in the projects folder here and in the work directory
     * on a server.
     */
    public static final String BINARY_DIRECTORY_NAME = ".nanobin3.1";

    /**
     * Must end with "/", because paths are made by joining names to it directly.
     */
    final String workDir;

    /**
     * Selects the queue in the server's settings whose submit command is used.
     */
    final String queueName;

    final Transportable submitTrans;

    final List<File> inputFiles;

    final Map<String, String> inputContents;

    final Map<String, File> binFiles;

    final Map<String, File> heavyFiles;

    public SSHJobUnit(String workDir, String queueName, Transportable submitTrans) {
        this.workDir = workDir;
        this.queueName = queueName;
        this.submitTrans = submitTrans;
        this.inputFiles = new ArrayList<>();
        // Maps file name to text, written as a file of that name in the job folder; a repeated
        // name replaces the earlier text.
        this.inputContents = new LinkedHashMap<>();
        this.binFiles = new LinkedHashMap<>();
        this.heavyFiles = new LinkedHashMap<>();
    }

    /**
     * The binary folder below a work directory that ends with "/".
     */
    public static String getBinaryDirectoryPath(String workDir) {
        // "/w/" gives "/w/.nanobin3.1"; a work directory without its "/" would fuse the two names.
        return workDir + BINARY_DIRECTORY_NAME;
    }

    /**
     * A file of the binary folder, sent to the path below the server's binary folder; a ".gz" file
     * is unpacked to an executable there, a ".tgz" file into the binary folder.
     */
    public void addBinFile(File file, String path) {
        // Keyed by the target path, so adding the same path twice keeps only the last file.
        this.binFiles.put(path, file);
    }

    /**
     * A big file sent to the folder (below the work directory) whose counterpart here is the same
     * folder below the projects folder's parent; it keeps its subfolder there. It is sent only
     * when the server has no file of its size. A folder (such as a model of several files) is
     * sent file by file.
     */
    public void addHeavyFile(File file, String dirName) {
        // listFiles is null for a plain file, so folders recurse and only files are stored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                this.addHeavyFile(child, dirName);
            }
            return;
        }

        // With projects folder "/home/u/proj" and dirName "models", the file
        // "/home/u/models/x/a.pt" gets the key "models/x/a.pt".
        Path localDir = Path.of(Environments.getProjectsPath()).getParent().resolve(dirName);
        Path path = file.toPath().toAbsolutePath().normalize();
        // A file outside that folder keeps only its name.
        String relPath = path.startsWith(localDir) ? localDir.relativize(path).toString() : file.getName();
        this.heavyFiles.put(dirName + "/" + relPath.replace('\\', '/'), file);
    }

    public void addInputFile(File file) {
        this.inputFiles.add(file);
    }

    public void addInputFile(String name, String content) {
        this.inputContents.put(name, content);
    }
}
