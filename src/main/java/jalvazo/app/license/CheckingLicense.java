/*
 * Base for one step in a chain of license checks. A subclass says through toCheckLicense whether
 * it joins the chain, and through checkLicense what the chain should do next. It may call
 * showLicenseSuccess, which reads the license singletons and builds plain text with one " - label
 * : value" line per non-blank field. That text goes into an information alert that is sized to fit
 * it and shown without blocking the caller.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseFile;
import jalvazo.com.license.sentinel.SentinelLicenseFile;

import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

public abstract class CheckingLicense {

    /**
     * Fallback preferred size in pixels, used only when splitting the message gives no lines to
     * measure.
     */
    private static final double TEXTAREA_WIDTH = 425.0;

    private static final double TEXTAREA_HEIGHT = 185.0;

    /**
     * Shared with subclasses; the constructor guarantees it is non-null.
     */
    protected NLFXMainController mainController;

    protected CheckingLicense(NLFXMainController mainController) {
        super();

        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;
    }

    /**
     * Asked before checkLicense; only checkers that return true are put into the chain.
     */
    protected abstract boolean toCheckLicense();

    /**
     * SUCCEEDED stops the chain, TO_CONTINUE passes to the next checker and TO_EXIT ends the
     * application; the same status object is passed to every checker of one run, so flags set by
     * one are seen by later ones.
     */
    protected abstract CheckingLicenseResult checkLicense(CheckingLicenseStatus checkingLicenseStatus);

    /**
     * When exabyte is true, the user name is listed; otherwise the host name and host ID are
     * listed instead, and all other fields follow in both cases.
     */
    protected final void showLicenseSuccess(boolean exabyte) {
        String message = System.lineSeparator();
        message += " Your license file is accepted.";
        message += System.lineSeparator();
        if (exabyte) {
            String userName = LicenseFile.getInstance().getUserName();
            if (userName != null && !userName.isBlank()) {
                message += System.lineSeparator() + " - User Name          : " + userName;
            }
        } else {
            String hostName = LicenseFile.getInstance().getHostName();
            if (hostName != null && !hostName.isBlank()) {
                message += System.lineSeparator() + " - Host Name          : " + hostName;
            }
            String hostCode = LicenseFile.getInstance().getHostCode();
            if (hostCode != null && !hostCode.isBlank()) {
                message += System.lineSeparator() + " - Host ID            : " + hostCode;
            }
        }
        String keyID = LicenseFile.getInstance().getKeyId();
        if (keyID != null && !keyID.isBlank()) {
            message += System.lineSeparator() + " - Key ID             : " + keyID;
        }
        String endingDate = LicenseFile.getInstance().getEndingDate();
        // End dates containing the literal "uninitialized" are treated as absent and left out.
        if (endingDate != null && !endingDate.isBlank() && !endingDate.contains("uninitialized")) {
            message += System.lineSeparator() + " - License end date   : " + endingDate;
        }
        String count = LicenseFile.getInstance().getCount();
        if (count != null && !count.isBlank()) {
            message += System.lineSeparator() + " - Number of licenses : " + count;
        }
        String version = LicenseFile.getInstance().getVersion();
        if (version != null && !version.isBlank()) {
            message += System.lineSeparator() + " - Version of license : " + version;
        }
        boolean nanolaboPro = License.getInstance().isProMode();
        if (nanolaboPro) {
            message += System.lineSeparator() + " - NanoLabo Pro       : Yes";
            if (License.getInstance().withSentinel()) {
                String endingDatePro = SentinelLicenseFile.getInstance().getEndingDatePro();
                String countPro = SentinelLicenseFile.getInstance().getCountPro();
                // The option suffix is appended to the same line as "Yes", giving for example "Yes
                // (D, #5)".
                String messagePro = this.getOptionMessage(endingDatePro, countPro);
                if (messagePro != null && !messagePro.isBlank()) {
                    message += messagePro;
                }
            }
        } else {
            message += System.lineSeparator() + " - NanoLabo Pro       : No";
        }
        boolean withJupyter = License.getInstance().isWithJupyter();
        if (withJupyter) {
            message += System.lineSeparator() + " - Jupyter Interface  : Yes";
            String endingDateJupyter = LicenseFile.getInstance().getEndingDateJupyter();
            String countJupyter = LicenseFile.getInstance().getCountJupyter();
            String messageJupyter = this.getOptionMessage(endingDateJupyter, countJupyter);
            if (messageJupyter != null && !messageJupyter.isBlank()) {
                message += messageJupyter;
            }
        } else {
            message += System.lineSeparator() + " - Jupyter Interface  : No";
        }

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("SUCCESS IN LICENSING.");
        DialogPane dialogPane = alert.getDialogPane();
        // Without a dialog pane, the message falls back to plain content text with no monospace
        // layout.
        if (dialogPane != null) {
            TextArea textArea = new TextArea(message);
            textArea.setEditable(false);
            textArea.setWrapText(false);
            textArea.setStyle("-fx-font-family: monospace");
            // The text area is sized to the text, using the longest line for columns and the line
            // count plus 2 for rows; the leading separator yields an empty first element that
            // still counts as a row. For example, 9 elements with the longest at 40 chars give 40
            // columns and 11 rows.
            String[] subMessage = message.split(System.lineSeparator());
            if (subMessage != null && subMessage.length > 0) {
                int maxColumn = 0;
                for (String line : subMessage) {
                    maxColumn = Math.max(maxColumn, line.length());
                }
                textArea.setPrefColumnCount(maxColumn);
                textArea.setPrefRowCount(subMessage.length + 2);
            } else {
                textArea.setPrefWidth(TEXTAREA_WIDTH);
                textArea.setPrefHeight(TEXTAREA_HEIGHT);
            }
            dialogPane.setContent(new BorderPane(textArea));
        } else {
            alert.setContentText(message);
        }
        alert.show();
    }

    /**
     * Builds " (date, #count)" from whichever parts are usable: date "D" with count "5" gives "
     * (D, #5)", count alone gives " (#5)", and neither gives "", which callers skip.
     */
    private String getOptionMessage(String endingDate, String count) {
        String message = "";
        if (endingDate != null && !endingDate.isBlank() && !endingDate.contains("uninitialized")) {
            message += endingDate;
        }
        if (count != null && !count.isBlank()) {
            if (!message.isBlank()) {
                message += ", ";
            }
            message += "#" + count;
        }
        message = message.trim();
        if (!message.isBlank()) {
            message = " (" + message + ")";
        }
        return message;
    }
}
