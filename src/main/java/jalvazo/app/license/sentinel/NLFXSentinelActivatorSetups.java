/*
 * Connects the SentinelActivator singleton to the JavaFX interface by registering five callbacks
 * on it: one opens a file's folder, one picks a file, and three report the results of creating the
 * C2V, creating the V2CP and applying the V2CP. setupAll must run before the activator needs these
 * hooks, and it takes the main controller, whose stage becomes the owner of the file chooser. Each
 * result reporter shows a blocking alert. On failure, the alert adds a line with a hyperlink that
 * opens the ACC or EMS page through NLFXSentinelBrowsings.
 */
package jalvazo.app.license.sentinel;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.license.sentinel.SentinelActivator;

import java.awt.Desktop;
import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class NLFXSentinelActivatorSetups {

    private NLFXSentinelActivatorSetups() {
        // do nothing
    }

    /**
     * mainController is captured by the chooser lambda. If it is null, chooseFile hands back the
     * initial file instead of showing a dialog.
     */
    public static void setupAll(NLFXMainController mainController) {
        SentinelActivator.getInstance().setFileBrowser(file -> {
            browseFile(file);
        });

        SentinelActivator.getInstance().setFileChooser((extension, initFile) -> {
            return chooseFile(mainController, extension, initFile);
        });

        SentinelActivator.getInstance().setOnCreatedC2V(succeeded -> {
            showCreatedC2VResult(succeeded);
        });

        SentinelActivator.getInstance().setOnCreatedV2CP(succeeded -> {
            showCreatedV2CPResult(succeeded);
        });

        SentinelActivator.getInstance().setOnAppliedV2CP(succeeded -> {
            showAppliedV2CPResult(succeeded);
        });
    }

    /**
     * Opens the folder that contains the file, not the file itself, for example /tmp/a.c2v opens
     * /tmp. It returns without doing anything when the file or its parent folder does not exist,
     * and it prints any exception thrown by the checks.
     */
    private static void browseFile(File file) {
        try {
            if (file == null || !file.isFile()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        File directory = null;
        try {
            directory = file.getParentFile();
            if (directory == null || !directory.isDirectory()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The lambda can capture only an effectively final variable, so directory is copied into
        // this one.
        final File directoryToOpen = directory;
        // Desktop.open runs on its own thread, so the caller does not wait for the system file
        // manager.
        Thread thread = new Thread(() -> {
            if (!Desktop.isDesktopSupported()) {
                return;
            }

            Desktop desktop = Desktop.getDesktop();
            if (desktop == null || !desktop.isSupported(Desktop.Action.OPEN)) {
                return;
            }

            try {
                desktop.open(directoryToOpen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Derives the title label and filter from the extension. " .c2v " is trimmed to ".c2v" and
     * gives the label "C2V" and the filter "*.c2v". "c2v" without a dot gives the label "C2V" but
     * the all-files filter. null gives the label "the".
     */
    private static File chooseFile(NLFXMainController mainController, String extension, File initFile) {
        if (mainController == null) {
            return initFile;
        }

        extension = (extension == null) ? null : extension.trim();
        String label = extension;
        // Strips every leading dot, for example "..v2c" becomes "v2c". The isEmpty check ends the
        // loop once "." has become "".
        while (label != null && !label.isEmpty() && label.startsWith(".")) {
            label = label.substring(1);
        }

        label = (label != null && !label.isEmpty()) ? label.toUpperCase() : "the";

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Path of " + label + " file for Sentinel License");
        chooser.getExtensionFilters().clear();

        // The filter pattern uses the trimmed extension as given, dots included, so "..v2c" yields
        // "*..v2c".
        if (extension != null && !extension.isEmpty() && extension.startsWith(".")) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(label + " file", "*" + extension));

        } else if (Environments.isMac()) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All file", "*.*"));

        } else {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All file", "*"));
        }

        // The initial folder is set only when the parent folder exists. Exceptions here are
        // printed and the chooser still opens.
        if (initFile != null) {
            try {
                File initDir = initFile.getParentFile();
                if (initDir != null && initDir.isDirectory()) {
                    chooser.setInitialDirectory(initDir);
                }

                String initName = initFile.getName();
                if (initName != null && !initName.isEmpty()) {
                    chooser.setInitialFileName(initName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // showOpenDialog blocks until the user chooses and returns null on cancel, so the
        // activator receives null in that case.
        Stage stage = mainController.getStage();
        return chooser.showOpenDialog(stage);
    }

    /**
     * Uses an INFORMATION alert on success and a WARNING alert on failure, and waits for it to be
     * dismissed. A failure adds the ACC link.
     */
    private static void showCreatedC2VResult(boolean succeeded) {
        Alert alert = new Alert(succeeded ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        if (succeeded) {
            alert.setHeaderText("C2V file has been created, successfully.");

        } else {
            alert.setHeaderText("Creating C2V file is failed.");

            Node content = getLinkedContent("Please download C2V (or fingerprint) file from", true);
            if (content != null) {
                alert.getDialogPane().setContent(content);
            }
        }

        alert.showAndWait();
    }

    /**
     * Same pattern as the C2V report, but a failure adds the EMS link instead.
     */
    private static void showCreatedV2CPResult(boolean succeeded) {
        Alert alert = new Alert(succeeded ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        if (succeeded) {
            alert.setHeaderText("V2CP file has been created, successfully.");

        } else {
            alert.setHeaderText("Creating V2CP file is failed.");

            Node content = getLinkedContent("Please activate and download V2CP file at", false);
            if (content != null) {
                alert.getDialogPane().setContent(content);
            }
        }

        alert.showAndWait();
    }

    /**
     * Same pattern again; a failure adds the ACC link.
     */
    private static void showAppliedV2CPResult(boolean succeeded) {
        Alert alert = new Alert(succeeded ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        if (succeeded) {
            alert.setHeaderText("V2CP file has been applied, successfully.");

        } else {
            alert.setHeaderText("Applying V2CP file is failed.");

            Node content = getLinkedContent("Please apply the V2CP file at", true);
            if (content != null) {
                alert.getDialogPane().setContent(content);
            }
        }

        alert.showAndWait();
    }

    /**
     * Builds a row of message, link and " ." inside an HBox, with each piece wrapped in its own
     * StackPane. accOrEms set to true selects ACC and false selects EMS. It returns null for a
     * blank message, and the callers then keep the alert's default content.
     */
    private static Node getLinkedContent(String message, boolean accOrEms) {
        if (message == null || message.isBlank()) {
            return null;
        }

        Label label = new Label(message + " ");

        Hyperlink link = new Hyperlink();
        link.setText(accOrEms ? "Admin Control Center (ACC)" : "Entitlement Management System (EMS)");
        // Uses the overloads without a controller, so the page always opens in the system browser.
        link.setOnAction(event -> {
            if (accOrEms) {
                NLFXSentinelBrowsings.browseACC();
            } else {
                NLFXSentinelBrowsings.browseEMS();
            }
        });

        StackPane labelStackPane = new StackPane();
        StackPane linkStackPane = new StackPane();
        StackPane dotStackPane = new StackPane();
        labelStackPane.getChildren().add(label);
        linkStackPane.getChildren().add(link);
        dotStackPane.getChildren().add(new Label(" ."));

        HBox hbox = new HBox();
        hbox.getChildren().clear();
        hbox.getChildren().add(labelStackPane);
        hbox.getChildren().add(linkStackPane);
        hbox.getChildren().add(dotStackPane);

        return hbox;
    }
}
