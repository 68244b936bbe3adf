/*
 * Keeps one family of model types in a fixed built-in list and an extra list rebuilt from a
 * directory on disk. Subclasses supply the directory name, a file filter, a per-file factory and
 * the default's index; updateAdditionalModelTypes fills the extras, while values and valueOfName
 * read both lists, built-ins first. Before the first update the extra list is null and only
 * built-ins show.
 */
package jalvazo.input.lammps.gnnp;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public abstract class GNNPModelTypes<T extends GNNPModelType> {

    private List<T> preTrainedModelTypes;

    private List<T> additionalModelTypes;

    /**
     * Null array entries are dropped, so indexOfDefaultModelType counts only the non-null ones.
     */
    protected GNNPModelTypes(T[] modelTypes) {
        this.additionalModelTypes = null;

        this.preTrainedModelTypes = new ArrayList<>();

        if (modelTypes != null && modelTypes.length > 0) {
            for (T modelType : modelTypes) {
                if (modelType != null) {
                    this.preTrainedModelTypes.add(modelType);
                }
            }
        }
    }

    protected abstract int indexOfDefaultModelType();

    protected final T getDefaultModelType() {
        // An index outside the built-in list throws IndexOutOfBoundsException; extra models are
        // never the default.
        return this.preTrainedModelTypes.get(this.indexOfDefaultModelType());
    }

    protected abstract FileFilter getAdditionalFileFilter();

    // returned T may be null.
    protected abstract T createAdditionalModelType(File file);

    protected File[] sortAdditionalFiles(File[] files) {
        return files;
    }

    protected final void updateAdditionalModelTypes() {
        // The old extras are dropped up front, so a missing directory or failed listing leaves the
        // list empty rather than stale.
        if (this.additionalModelTypes == null) {
            this.additionalModelTypes = new ArrayList<>();
        } else {
            this.additionalModelTypes.clear();
        }

        File[] files = null;
        File directory = this.getAdditionalDirectory();

        if (directory != null) {
            try {
                FileFilter fileFilter = this.getAdditionalFileFilter();

                if (fileFilter != null) {
                    // listFiles gives null when the path is not a readable directory; that, like
                    // an exception, ends the update with no extras.
                    files = directory.listFiles(fileFilter);
                } else {
                    files = directory.listFiles();
                }
            } catch (Exception e) {
                e.printStackTrace();
                files = null;
            }
        }

        if (files == null || files.length < 1) {
            return;
        }

        files = this.sortAdditionalFiles(files);
        if (files == null || files.length < 1) {
            return;
        }

        // Files the factory maps to null are skipped. An extra whose name equals a built-in's
        // still appears in values, but valueOfName returns the built-in.
        for (File file : files) {
            T modelType = this.createAdditionalModelType(file);
            if (modelType != null) {
                this.additionalModelTypes.add(modelType);
            }
        }
    }

    protected abstract String nameOfAdditionalDirectory();

    protected final File getAdditionalDirectory() {
        String name = this.nameOfAdditionalDirectory();
        if (name == null || name.isEmpty()) {
            return null;
        }

        String rootPath = Environments.getSystemPathRegular();
        if (rootPath == null || rootPath.isEmpty()) {
            return null;
        }

        File directory = new File(rootPath, name);

        try {
            // mkdirs runs on every call and its result is ignored, so the File is returned even
            // when the directory could not be created.
            directory.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return directory;
    }

    protected final List<T> values() {
        List<T> modelTypes = new ArrayList<>(this.preTrainedModelTypes);

        if (this.additionalModelTypes != null && !this.additionalModelTypes.isEmpty()) {
            modelTypes.addAll(this.additionalModelTypes);
        }

        return modelTypes;
    }

    protected final T valueOfName(String name) {
        for (T modelType : this.preTrainedModelTypes) {
            String modelName = (modelType == null) ? null : modelType.getName();

            if (modelName == null) {
                continue;
            }

            // A null name matches nothing, since equals(null) is false, and the result is null.
            if (modelName.equals(name)) {
                return modelType;
            }
        }

        if (this.additionalModelTypes != null && !this.additionalModelTypes.isEmpty()) {
            for (T modelType : this.additionalModelTypes) {
                String modelName = (modelType == null) ? null : modelType.getName();

                if (modelName == null) {
                    continue;
                }

                if (modelName.equals(name)) {
                    return modelType;
                }
            }
        }

        return null;
    }
}
