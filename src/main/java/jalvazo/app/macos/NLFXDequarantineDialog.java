/*
 * A modal JavaFX dialog that shows three xattr commands and asks for the root password. The
 * commands clear the quarantine attribute from the application directory, the support directory
 * and the runtime library directory. The constructor loads the FXML layout with this object as its
 * controller, so initialize fills the injected text area and password field. showAndDequarantine
 * blocks until the dialog closes, runs the commands in order through SudoRunner and stops after
 * the first failure. It then reports the outcome in a follow-up alert and returns it to
 * MacOSDequarantiner, which decides from it whether to record success.
 */
package jalvazo.app.macos;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;
import jalvazo.com.unix.SudoRunner;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;

public class NLFXDequarantineDialog extends Dialog<ButtonType> implements Initializable {

    /**
     * Built once in the static initializer; the same strings are both displayed and executed, so
     * the text shown is exactly what runs.
     */
    private static final String APP_DIR_COMMAND;
    private static final String SUPPORT_DIR_COMMAND;
    private static final String SENTINEL_DIR_COMMAND;

    private static final long COMMAND_TIME = 5000; // msec

    static {
        File appDir = Environments.getMacOS().getApplicationDirectory();
        File supDir = Environments.getMacOS().getApplicationSupportDirectory();
        File sntDir = MacOSSentinelChecker.SENTINEL_FILE.getParentFile();

        // Paths are wrapped in double quotes to keep spaces intact, and an unknown directory is
        // written as "??"; -r walks the whole tree and -d deletes the named attribute.
        APP_DIR_COMMAND = "xattr -rd com.apple.quarantine \"" + (appDir == null ? "??" : appDir.getPath()) + "\"";
        SUPPORT_DIR_COMMAND = "xattr -rd com.apple.quarantine \"" + (supDir == null ? "??" : supDir.getPath()) + "\"";
        SENTINEL_DIR_COMMAND = "xattr -rd com.apple.quarantine \"" + (sntDir == null ? "??" : sntDir.getPath()) + "\"";
    }

    /**
     * Injected by FXMLLoader from the matching fx:id; it stays null if the layout lacks it or
     * fails to load, hence the null checks below.
     */
    @FXML
    private TextArea commandArea;

    @FXML
    private PasswordField passwordField;

    protected NLFXDequarantineDialog() {
        super();

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);

        this.setTitle("Activate Advance/NanoLabo");
        dialogPane.setHeaderText("Execute the commands as `root', to activate Advance/NanoLabo.");

        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // If FXML loading fails, the dialog still opens with an error label, and both fields stay
        // null.
        Node node = null;
        try {
            node = this.createContent();
        } catch (Exception e) {
            node = new Label("ERROR: cannot show NLFXDequarantineDialog.");
            e.printStackTrace();
        }

        dialogPane.setContent(node);
        // Passes the clicked button through, so showAndWait yields OK, CANCEL, or empty when
        // closed another way.
        this.setResultConverter((buttonType) -> {
            return buttonType;
        });
    }

    private Node createContent() throws IOException {
        // The layout is resolved next to this class, and setController must precede load so the
        // @FXML fields and initialize bind to this instance.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXDequarantineDialog.fxml"));
        fxmlLoader.setController(this);
        return fxmlLoader.load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupCommandArea();
        this.setupPasswordField();
    }

    private void setupCommandArea() {
        if (this.commandArea == null) {
            return;
        }

        this.commandArea.setEditable(false);
        this.commandArea.setText(APP_DIR_COMMAND + System.lineSeparator() + SUPPORT_DIR_COMMAND + System.lineSeparator() + SENTINEL_DIR_COMMAND);
    }

    private void setupPasswordField() {
        if (this.passwordField == null) {
            return;
        }

        this.passwordField.setText("");
        // Focus is requested later because during initialize the field is not yet in a showing
        // window.
        Platform.runLater(() -> {
            this.passwordField.requestFocus();
        });
    }

    protected boolean showAndDequarantine() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        if (optButtonType == null || !optButtonType.isPresent()) {
            return false;
        } else if (optButtonType.get() != ButtonType.OK) {
            return false;
        }

        boolean status = true;
        // Once status turns false, the remaining commands are skipped; each command gets its own
        // runner with the same password and a 5 s limit.
        for (String command : new String[] { APP_DIR_COMMAND, SUPPORT_DIR_COMMAND, SENTINEL_DIR_COMMAND }) {
            if (status) {
                SudoRunner sudoRunner = new SudoRunner(command, COMMAND_TIME);
                // A null password is passed when the field was never injected.
                sudoRunner.setPassword(this.passwordField == null ? null : this.passwordField.getText());
                status = status && sudoRunner.run();
            }
        }

        if (status) {
            this.showAlertSuccess();
        } else {
            this.showAlertError();
        }

        return status;
    }

    private void showAlertSuccess() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("Success to activate Advance/NanoLabo.");
        alert.showAndWait();
    }

    private void showAlertError() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("Error to activate Advance/NanoLabo.");
        alert.showAndWait();
    }
}
