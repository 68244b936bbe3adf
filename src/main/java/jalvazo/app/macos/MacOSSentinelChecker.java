/*
 * Checks whether a required runtime library exists at a fixed system path on macOS, and warns the
 * user when it does not. getInstance lazily builds one shared instance and returns null on other
 * platforms. If the file is missing, checkSentinelInstalled shows a modal warning. Choosing OK
 * there opens a "latest/" page under a language-dependent website URL in the default browser, on a
 * background thread.
 */
package jalvazo.app.macos;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public final class MacOSSentinelChecker {

    /**
     * Shared with MacOSDequarantiner, which probes this file for quarantine, and with the dialog,
     * which clears the attribute from its parent directory.
     */
    protected static final File SENTINEL_FILE = new File("/var/hasplm", "libHASPJava.dylib");

    private static MacOSSentinelChecker instance = null;

    public static MacOSSentinelChecker getInstance() {
        if (!Environments.isMac()) {
            return null;
        }

        if (instance == null) {
            instance = new MacOSSentinelChecker();
        }

        return instance;
    }

    private MacOSSentinelChecker() {
        super();
    }

    /**
     * Returns false and shows the warning when the path is missing, is a directory, or the check
     * throws.
     */
    public boolean checkSentinelInstalled() {
        boolean installed = false;
        try {
            if (SENTINEL_FILE.isFile()) {
                installed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            installed = false;
        }

        if (installed) {
            System.out.println("[macOS] the Sentinel-LDK-RTE is installed.");
        } else {
            System.out.println("[macOS] the Sentinel-LDK-RTE is NOT installed.");
            this.alertNotSentinelInstalled();
        }

        return installed;
    }

    private void alertNotSentinelInstalled() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("Please install the \"Sentinel-LDK-RTE\".");
        alert.setContentText("It seems this macOS does not have Sentinel-LDK-RTE.");
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> optButtonType = alert.showAndWait();
        // Closing the alert or choosing Cancel ends here without opening anything.
        if (optButtonType == null || !optButtonType.isPresent()) {
            return;
        } else if (optButtonType.get() != ButtonType.OK) {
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

        // Ensures exactly one slash before "latest/": a base ending in "/docs" or "/docs/" both
        // become ".../docs/latest/".
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        final String latestUrl = url + "latest/";
        // The browser is launched on its own thread so the AWT Desktop call does not block the
        // JavaFX thread; failures are only logged.
        Thread thread = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported()) {
                    return;
                }

                Desktop desktop = Desktop.getDesktop();
                if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                    return;
                }

                desktop.browse(new URI(latestUrl));

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }
}
