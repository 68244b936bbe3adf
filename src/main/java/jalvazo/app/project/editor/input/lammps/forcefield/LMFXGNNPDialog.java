/*
 * Builds a read-only information dialog for one machine-learning potential and, on request, opens
 * that potential's web page in the system browser. A subclass supplies the title, page address,
 * text-area size and body text through the abstract hooks. The constructor calls createAlert once,
 * which queries those hooks and stores the finished Alert. Each call to showAndBrowse shows that
 * same Alert modally. Only when the dialog is closed with the Browse button does it hand the
 * address to the desktop browser on a new thread.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMain;

import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

// GNNP : Graph Neural Network-based Potential
public abstract class LMFXGNNPDialog {

    /**
     * One instance is shared by every dialog, and showAndBrowse compares the result against it by
     * identity, so createAlert must add this exact object.
     */
    private static final ButtonType BUTTON_TYPE_BROWSE = new ButtonType("Browse", ButtonBar.ButtonData.YES);

    private Alert alert;

    /**
     * The alert is built inside the superclass constructor, so subclass overrides run before any
     * subclass constructor body. They must rely only on static data, as the subclasses here do.
     */
    protected LMFXGNNPDialog() {
        this.alert = this.createAlert();

    }

    protected abstract String getTitle();

    protected abstract String getURL();

    protected abstract double getTextAreaWidth();

    protected abstract double getTextAreaHeight();

    protected abstract void writeToTextArea(TextArea textArea);

    private Alert createAlert() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setResizable(false);

        String title = this.getTitle();
        alert.setTitle(title);
        alert.setHeaderText(title);

        DialogPane dialogPane = alert.getDialogPane();
        // Removes the default OK button so only Browse and Close remain; closing the window then
        // gives Close, which showAndBrowse ignores.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(BUTTON_TYPE_BROWSE, ButtonType.CLOSE);

        TextArea textArea = new TextArea();
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setPrefWidth(this.getTextAreaWidth());
        textArea.setPrefHeight(this.getTextAreaHeight());
        textArea.setStyle("-fx-font-family: monospace");

        this.writeToTextArea(textArea);

        // appendText leaves the view scrolled toward the end of the text; resetting both scroll
        // positions later on the JavaFX thread makes the dialog open at the top-left corner.
        Platform.runLater(() -> {
            textArea.setScrollTop(0.0);
            textArea.setScrollLeft(0.0);
        });

        dialogPane.setContent(new BorderPane(textArea));

        return alert;
    }

    protected final void showAndBrowse() {
        if (this.alert == null) {
            return;
        }

        // Blocks until the dialog closes, so this has to run on the JavaFX application thread.
        Optional<ButtonType> result = this.alert.showAndWait();

        if (result == null || !result.isPresent()) {
            return;
        }

        ButtonType buttonType = result.get();

        if (buttonType == null || buttonType != BUTTON_TYPE_BROWSE) {
            return;
        }

        // The browser is launched off the JavaFX thread so the UI stays responsive. Failures such
        // as a malformed address are only printed.
        Thread thread = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported()) {
                    return;
                }

                Desktop desktop = Desktop.getDesktop();

                if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                    return;
                }

                desktop.browse(new URI(this.getURL()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        thread.start();
    }
}
