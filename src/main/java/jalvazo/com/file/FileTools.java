/*
 * Static helpers that copy and delete files and whole folder trees, report success as a boolean,
 * and print I/O errors instead of throwing them. copyAllFiles recurses down to copyFile for plain
 * files, and deleteAllFiles recurses depth-first so each folder is emptied before it is removed.
 */
package jalvazo.com.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copying and deleting of files and folder trees. Every method returns true on success.
 */
public final class FileTools {

    private FileTools() {
    }

    /**
     * Copies one file, keeping its permissions. An existing destination is replaced only when
     * overwrite is true.
     */
    public static boolean copyFile(File srcFile, File dstFile, boolean overwrite) {
        if (srcFile == null || dstFile == null || !srcFile.isFile()) {
            return false;
        }
        if (dstFile.exists() && !overwrite) {
            return false;
        }

        try {
            // The absolute form gives a parent even for a bare name such as "a.txt", so missing
            // destination folders are always created.
            File dstDir = dstFile.getAbsoluteFile().getParentFile();
            if (dstDir != null && !dstDir.isDirectory()) {
                Files.createDirectories(dstDir.toPath());
            }
            // REPLACE_EXISTING is needed because an existing destination only reaches this point
            // when overwrite is true.
            Files.copy(srcFile.toPath(), dstFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies a file or a whole folder tree, replacing existing files.
     */
    public static boolean copyAllFiles(File srcFile, File dstFile) {
        return copyAllFiles(srcFile, dstFile, true);
    }

    /**
     * Copies a file or a whole folder tree. Existing files are replaced only when overwrite is
     * true; an existing folder is merged into.
     */
    public static boolean copyAllFiles(File srcFile, File dstFile, boolean overwrite) {
        if (srcFile == null || dstFile == null) {
            return false;
        }
        if (!srcFile.isDirectory()) {
            return copyFile(srcFile, dstFile, overwrite);
        }

        if (!dstFile.isDirectory() && !dstFile.mkdirs()) {
            return false;
        }

        File[] files = srcFile.listFiles();
        if (files == null) {
            return false;
        }

        boolean status = true;
        for (File file : files) {
            // The recursive call comes first, so every child is tried even after an earlier
            // failure; the result is false if any child failed.
            status = copyAllFiles(file, new File(dstFile, file.getName()), overwrite) && status;
        }
        return status;
    }

    /**
     * Deletes a file or a whole folder tree. With onlyChildren, a folder itself is kept and only
     * its content deleted. A missing file counts as deleted.
     */
    public static boolean deleteAllFiles(File file, boolean onlyChildren) {
        if (file == null) {
            return false;
        }

        // A symbolic link to a folder is not followed: only the link itself is removed, never the
        // content of its target.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] files = file.listFiles();
            if (files == null) {
                return false;
            }
            for (File child : files) {
                // The first child that cannot be deleted stops the walk and leaves the rest in
                // place.
                if (!deleteAllFiles(child, false)) {
                    return false;
                }
            }
        }

        if (onlyChildren) {
            return true;
        }
        // A file that is already gone counts as success.
        return file.delete() || !file.exists();
    }
}
