/*
 * Checks FileTools' recursive copy and delete on a tree under a JUnit temporary directory, and the
 * overwrite flag when copying a single file.
 */
package jalvazo.com.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {

    @TempDir
    File root;

    @Test
    void copiesAndDeletesWholeTrees() throws Exception {
        File src = new File(this.root, "src");
        new File(src, "a/b").mkdirs();
        // The empty directory shows that the copy recreates directories that contain no files.
        new File(src, "empty").mkdirs();
        Files.writeString(new File(src, "top.txt").toPath(), "top");
        Files.writeString(new File(src, "a/b/deep.txt").toPath(), "deep");

        File dst = new File(this.root, "dst");
        assertTrue(FileTools.copyAllFiles(src, dst));
        assertEquals("top", Files.readString(new File(dst, "top.txt").toPath()));
        assertEquals("deep", Files.readString(new File(dst, "a/b/deep.txt").toPath()));
        assertTrue(new File(dst, "empty").isDirectory());

        // Deleting the copy leaves the source tree intact.
        assertTrue(FileTools.deleteAllFiles(dst, false));
        assertFalse(dst.exists());
        assertTrue(new File(src, "a/b/deep.txt").isFile());
    }

    @Test
    void overwritesOnlyWhenAsked() throws Exception {
        File src = new File(this.root, "s.txt");
        File dst = new File(this.root, "sub/d.txt");
        Files.writeString(src.toPath(), "new");

        // The target's parent "sub" does not exist yet, so this success shows that copyFile
        // creates missing parent directories.
        assertTrue(FileTools.copyFile(src, dst, false));
        Files.writeString(dst.toPath(), "old");
        // With overwrite false, an existing target is refused and the call returns false.
        // copyAllFiles behaves the same way for a single file, so "old" is kept.
        assertFalse(FileTools.copyFile(src, dst, false));
        assertFalse(FileTools.copyAllFiles(src, dst, false));
        assertEquals("old", Files.readString(dst.toPath()));

        // The two-argument copyAllFiles overwrites the existing target.
        assertTrue(FileTools.copyAllFiles(src, dst));
        assertEquals("new", Files.readString(dst.toPath()));
        // A missing source fails even when overwriting is allowed.
        assertFalse(FileTools.copyFile(new File(this.root, "missing"), dst, true));
    }
}
