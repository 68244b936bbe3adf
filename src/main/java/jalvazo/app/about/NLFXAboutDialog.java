/*
 * An information alert, styled and owned like the other dialogs, that reports the program version
 * from UpgradeChecker together with the Java version and vendor, the JavaFX runtime version, and
 * the OS name, version and architecture.
 */
package jalvazo.app.about;

import jalvazo.app.NLFXMain;
import jalvazo.app.upgrade.UpgradeChecker;

import javafx.scene.control.Alert;

/**
 * The version of the program and of the Java and JavaFX it runs on.
 */
public class NLFXAboutDialog extends Alert {

    public NLFXAboutDialog() {
        super(AlertType.INFORMATION);

        NLFXMain.initializeStyleSheets(this);
        NLFXMain.initializeDialogOwner(this);

        this.setTitle("About");
        this.setHeaderText("jalvazo " + UpgradeChecker.VERSION);
        // StringBuilder appends a missing system property as the text "null" rather than failing.
        this.setContentText(new StringBuilder()
                .append("Java: ").append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("java.vendor")).append(")")
                .append(System.lineSeparator())
                .append("JavaFX: ").append(System.getProperty("javafx.runtime.version"))
                .append(System.lineSeparator())
                .append("OS: ").append(System.getProperty("os.name"))
                .append(" ").append(System.getProperty("os.version"))
                .append(" (").append(System.getProperty("os.arch")).append(")")
                .toString());
    }
}
