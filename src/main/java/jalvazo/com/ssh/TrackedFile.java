/*
 * Extends File with the path of the file's copy on a server, and hands that path on to files
 * created inside it.
 */
package jalvazo.com.ssh;

import java.io.File;

/**
 * A local file that also knows the path of its copy on a server, if it has one. A file made in a
 * tracked folder gets the folder's path joined with its name.
 */
public class TrackedFile extends File {

    private static final long serialVersionUID = 1L;

    private String pathForRemote;

    public TrackedFile(File file) {
        super(file.getPath());
        this.pathForRemote = null;
    }

    public TrackedFile(File parent, String name) {
        super(parent, name);
        String parentPath = parent instanceof TrackedFile ? ((TrackedFile) parent).getPathForRemote() : null;
        // A parent tracked as "/w/p" and the name "a.txt" give "/w/p/a.txt"; an untracked parent
        // or a parent without a path gives null.
        this.pathForRemote = parentPath == null ? null : (parentPath + "/" + name);
    }

    public String getPathForRemote() {
        return this.pathForRemote;
    }

    public void setPathForRemote(String pathForRemote) {
        this.pathForRemote = pathForRemote;
    }
}
