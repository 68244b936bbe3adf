/*
 * Two static helpers a runner calls around posting a LAMMPS project. One deletes the outputs a
 * previous run left in the project folder; the other writes the posting time to a hidden file
 * there. Both do nothing when the project or its folder is null.
 */
package jalvazo.run.lammps;

import jalvazo.com.file.FileTools;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.lammps.LMProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The state of a LAMMPS project's folder around a run.
 */
public final class LMRunningNode {

    /**
     * Holds the time the last run of the project was posted.
     */
    private static final String RUNTIME_FILE_NAME = ".runtime";

    private LMRunningNode() {
    }

    /**
     * Removes the outputs of the previous run: the log and err files, the end mark, LAMMPS's own
     * log, the dump files the input names (a '*' in a name stands for any text) and the temporary
     * folder. The files a job sends are not among them.
     */
    public static void clearProjectDirectory(LMProject project) {
        File directory = project == null ? null : project.getDirectory();
        if (directory == null) {
            return;
        }

        List<String> names = new ArrayList<>(List.of(SSHJob.DONE_FILE_NAME, "log.lammps",
                project.getLogFileName(), project.getErrFileName(), project.getTemporaryDirectoryName()));

        LMInput input = project.getInput();
        // Collects the file name of every dump command: index 4 of the values is taken as the
        // file, and commands with fewer values are skipped.
        int[] indexes = input == null ? null : input.indexesOfCommand("dump");
        for (int index : indexes == null ? new int[0] : indexes) {
            LMCommand command = input.getCommand(index);
            String[] values = command == null ? null : command.getValues();
            if (values != null && values.length > 4) {
                names.add(values[4]);
            }
        }

        List<Pattern> patterns = new ArrayList<>();
        for (String name : names) {
            if (name != null && !name.isEmpty()) {
                // Quotes the name as a literal and reopens the quote around each '*':
                // "dump.*.lammpstrj" matches "dump.100.lammpstrj" but not "dump.100.xyz".
                patterns.add(Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q")));
            }
        }

        // The patterns are tested against bare entry names in the folder, so a name with a folder
        // part matches no entry.
        File[] files = directory.listFiles((dir, name) -> patterns.stream().anyMatch(p -> p.matcher(name).matches()));
        for (File file : files == null ? new File[0] : files) {
            FileTools.deleteAllFiles(file, false);
        }
    }

    /**
     * Notes in the project folder the time its run was posted.
     */
    public static void setProjectRuntime(LMProject project) {
        File directory = project == null ? null : project.getDirectory();
        if (directory == null) {
            return;
        }

        try {
            // Overwrites the file each time with the local date-time in ISO-8601 form and a
            // newline; a write failure is only logged.
            Files.writeString(new File(directory, RUNTIME_FILE_NAME).toPath(), LocalDateTime.now().toString() + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
