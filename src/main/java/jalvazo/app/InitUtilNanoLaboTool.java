/*
 * Checks at startup that the companion tool installed beside the application is recent enough, and
 * offers a download page when it is not. checkVersionOfNanoLaboTool picks the platform's
 * executable directory, reads a version number from a marker file there and compares it with a
 * threshold. A low, missing or unreadable version queues alertInconsistentVersion on the JavaFX
 * thread, where the user can choose to open the website in a browser.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public final class InitUtilNanoLaboTool {

    /**
     * Marker file whose first line holds the installed tool version as a decimal number.
     */
    private static final String FILE_NAME = ".nanolabo-tool";

    private InitUtilNanoLaboTool() {
    }

    protected static void checkVersionOfNanoLaboTool() {
        String dirName = null;
        if (Environments.isWindows()) {
            dirName = "exec.WIN";
        } else if (Environments.isLinux()) {
            dirName = "exec.LINUX";
        } else if (Environments.isMac()) {
            dirName = "exec.MAC";
        } else {
            return;
        }

        // On macOS the directory comes from the application support location when available,
        // elsewhere it is relative to the working directory.
        File directory = (dirName == null) ? null : getDirectory(dirName);
        File file = (directory == null) ? null : new File(directory, FILE_NAME);
        double version = (file == null) ? -1.0 : readVersion(file);

        // A file reading 3.0 triggers the alert while 3.1 passes; -1.0 for a missing or unreadable
        // file always triggers it.
        if (version < 3.0999999999) {
            System.out.println("[NLTool] the version of Advance/NanoLabo Tool is INCORRECT.");
            // The alert must be built and shown on the JavaFX application thread, so it is queued
            // rather than shown from the caller's thread.
            Platform.runLater(() -> alertInconsistentVersion());
        } else {
            System.out.println("[NLTool] the latest version of Advance/NanoLabo Tool is installed.");
        }
    }

    /**
     * Only an explicit OK opens the page; Cancel or closing the dialog returns without action.
     */
    private static void alertInconsistentVersion() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("Please install the latest version of \"Advance/NanoLabo Tool\".");
        alert.setContentText("NOT \"Advance/NanoLabo\", but \"Advance/NanoLabo Tool\".");
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType == null || !optButtonType.isPresent()) {
            return;
        }
        if (optButtonType.get() != ButtonType.OK) {
            return;
        }

        String url = null;
        if (Environments.isJapanese()) {
            url = Environments.getWebsites().getAdvanceNanoLaboWebsiteJP();
        } else {
            url = Environments.getWebsites().getAdvanceNanoLaboWebsiteEN();
        }

        if (url == null || url.isEmpty()) {
            return;
        }

        // The slash is added only when absent so appending "latest/" never doubles or drops a
        // separator.
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += "latest/";

        final String finalURL = url;
        // Browsing runs on its own thread so a slow or blocking browser launch does not stall the
        // JavaFX thread; unsupported desktops silently skip it.
        Thread thread = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported()) {
                    return;
                }

                Desktop desktop = Desktop.getDesktop();
                if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                    return;
                }

                desktop.browse(new URI(finalURL));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        thread.start();
    }

    private static File getDirectory(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return null;
        }

        File directory = null;
        if (Environments.isMac()) {
            directory = Environments.getMacOS().getApplicationSupportDirectory(dirName);
            if (directory == null) {
                directory = new File(dirName);
            }
        } else {
            directory = new File(dirName);
        }

        return directory;
    }

    /**
     * Returns -1.0 when the file is absent or its first line is not a number; an empty file makes
     * readLine return null, the trim throws, and the catch turns it into -1.0.
     */
    private static double readVersion(File file) {
        if (file == null) {
            return -1.0;
        }

        try {
            if (!file.isFile()) {
                return -1.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        }

        double version = 0.0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            version = Double.parseDouble(reader.readLine().trim());
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return version;
    }
}
