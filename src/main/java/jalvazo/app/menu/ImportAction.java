/*
 * Copies files or folders the user picks into a target folder, or lists the files or subfolders of
 * a folder and deletes the one the user chooses. After any copy, and after a chosen delete, the
 * optional onDone callback runs so callers can refresh. The native choosers are reached through
 * the static fileChooser and directoryChooser functions. showAlert is shared with NLFXTopMenu for
 * styled, owned alerts.
 */
package jalvazo.app.menu;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.file.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ChoiceDialog;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * Copies files or folders chosen by the user into a folder of the program, or deletes one of the
 * files or folders there, and then runs a refresh callback (which may be null).
 */
public class ImportAction {

    /**
     * Shows the native file dialogs. Tests replace these, as a native dialog cannot be driven.
     */
    static BiFunction<FileChooser, Window, List<File>> fileChooser = FileChooser::showOpenMultipleDialog;
    static BiFunction<DirectoryChooser, Window, File> directoryChooser = DirectoryChooser::showDialog;

    private final NLFXMainController mainController;

    public ImportAction(NLFXMainController mainController) {
        this.mainController = mainController;
    }

    /**
     * The String overloads only wrap the path in a File; the path need not exist yet.
     */
    public void importFiles(String directoryPath, String title, ExtensionFilter filter, Runnable onDone) {
        this.importFiles(new File(directoryPath), title, filter, onDone);
    }

    public void importFiles(File directory, String title, ExtensionFilter filter, Runnable onDone) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(filter);

        // Both choosers are owned by the main window. A null result means the user cancelled.
        List<File> files = fileChooser.apply(chooser, this.mainController.getStage());
        // A cancelled or empty selection copies nothing and does not run onDone.
        if (files != null && !files.isEmpty()) {
            this.copyFiles(directory, files, onDone);
        }
    }

    public void importDirectory(File directory, String title, Runnable onDone) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(title);

        File srcDir = directoryChooser.apply(chooser, this.mainController.getStage());
        if (srcDir != null) {
            this.copyFiles(directory, Arrays.asList(srcDir), onDone);
        }
    }

    public void deleteFiles(String directoryPath, String title, ExtensionFilter filter, Runnable onDone) {
        this.deleteFiles(new File(directoryPath), title, filter, onDone);
    }

    /**
     * Lists the files in the directory that match the filter, and deletes the one chosen.
     */
    public void deleteFiles(File directory, String title, ExtensionFilter filter, Runnable onDone) {
        // The filter's patterns have their leading "*" cut off, so "*.xyz" becomes ".xyz" and
        // matches case-insensitively; "A.XYZ" counts. Only plain files are listed.
        File[] files = directory.listFiles(file -> file.isFile() && filter.getExtensions().stream()
            .anyMatch(ext -> file.getName().toLowerCase().endsWith(ext.substring(1).toLowerCase())));
        this.deleteFile(title, files, onDone);
    }

    public void deleteDirectory(File directory, String title, Runnable onDone) {
        // Lists only the immediate subfolders. A missing folder gives null, which leads to the
        // "nothing to delete" notice.
        this.deleteFile(title, directory.listFiles(File::isDirectory), onDone);
    }

    private void copyFiles(File directory, List<File> srcFiles, Runnable onDone) {
        // Creates the target folder, and any missing parents, before copying.
        directory.mkdirs();
        for (File srcFile : srcFiles) {
            File dstFile = new File(directory, srcFile.getName());
            // Each source keeps its own name inside the target folder. A failure is reported, and
            // the remaining files are still copied.
            if (!FileTools.copyAllFiles(srcFile, dstFile)) {
                showAlert(AlertType.ERROR, "Cannot import " + srcFile.getName() + ".");
            }
        }

        // onDone runs once after all copies, even if some of them failed.
        if (onDone != null) {
            onDone.run();
        }
    }

    private void deleteFile(String title, File[] files, Runnable onDone) {
        // Covers both an unlistable folder (null) and an empty listing.
        if (files == null || files.length < 1) {
            showAlert(AlertType.INFORMATION, "There is nothing to delete.");
            return;
        }

        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        // Sorted in natural order, so the dialog starts on the alphabetically first name; for
        // example, [b, a] shows "a" first.
        names.sort(null);

        ChoiceDialog<String> dialog = new ChoiceDialog<>(names.get(0), names);
        NLFXMain.initializeStyleSheets(dialog);
        NLFXMain.initializeDialogOwner(dialog);
        dialog.setTitle(title);
        dialog.setHeaderText("Choose the one to delete.");

        Optional<String> name = dialog.showAndWait();
        // Cancelling deletes nothing and skips onDone.
        if (!name.isPresent()) {
            return;
        }

        // All the listed files share one parent folder, so the chosen name is resolved against the
        // parent of the first one.
        if (!FileTools.deleteAllFiles(new File(files[0].getParentFile(), name.get()), false)) {
            showAlert(AlertType.ERROR, "Cannot delete " + name.get() + ".");
        }

        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Package-level so NLFXTopMenu can show its warnings with the same stylesheet and owner.
     */
    static void showAlert(AlertType alertType, String message) {
        Alert alert = new Alert(alertType);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(message);
        alert.showAndWait();
    }
}
