/*
 * Asks for the sudo password under a read-only view of the command, runs the command with
 * SudoRunner and reports the outcome in an alert. The constructor only builds the dialog. The
 * caller then uses showAndSudo, which shows the dialog, runs the command only after OK and returns
 * whether it succeeded.
 */
package jalvazo.app.sudo;

import jalvazo.app.NLFXMain;
import jalvazo.com.unix.SudoRunner;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

/**
 * Shows a command to run as root and runs it through sudo with the password entered.
 */
public final class NLFXSudoDialog extends Dialog<ButtonType> {

    /**
     * Passed to SudoRunner together with the command.
     */
    private static final long COMMAND_TIME = 5000; // msec

    private String command;

    private PasswordField passwordField;

    public NLFXSudoDialog(String command) {
        super();

        this.command = command;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);
        this.setTitle("Execute as root");
        dialogPane.setHeaderText("Execute the command as `root'.");

        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        TextArea commandArea = new TextArea(command);
        commandArea.setEditable(false);
        commandArea.setWrapText(true);
        commandArea.setPrefRowCount(3);
        commandArea.setStyle("-fx-font-family: monospace");

        this.passwordField = new PasswordField();
        this.passwordField.setPromptText("password of sudo");

        VBox vbox = new VBox(8.0, commandArea, new Label("Password"), this.passwordField);
        dialogPane.setContent(vbox);
        // Deferred with runLater because at construction the field is not yet in a shown window,
        // so the focus request waits for a later pulse.
        Platform.runLater(() -> this.passwordField.requestFocus());

        // The pressed button itself is the result, so showAndSudo can compare it with OK.
        this.setResultConverter(buttonType -> buttonType);
    }

    /**
     * Runs the command only on OK. True when it succeeded; the result is shown before returning.
     */
    public boolean showAndSudo() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        // Cancel, or closing the dialog, returns false without running anything. The password
        // field keeps its text after the dialog closes, so it can still be read below.
        if (optButtonType == null || !optButtonType.isPresent() || optButtonType.get() != ButtonType.OK) {
            return false;
        }

        SudoRunner sudoRunner = new SudoRunner(this.command, COMMAND_TIME);
        sudoRunner.setPassword(this.passwordField.getText());
        boolean status = sudoRunner.run();

        // The alert is shown with showAndWait, so the method returns only after the user dismisses
        // the result.
        Alert alert = new Alert(status ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(status ? "The command has been executed, successfully." : "Executing the command is failed.");
        alert.showAndWait();

        return status;
    }
}
