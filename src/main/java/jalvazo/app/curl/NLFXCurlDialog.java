package jalvazo.app.curl;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.license.sentinel.SentinelActivator;

import java.io.File;
import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

/**
 * Edits the curl command, and its extra options, with which the licence activation reaches the
 * vendor's licence server.
 */
public final class NLFXCurlDialog extends Dialog<ButtonType> {

    private static final String DEFAULT_COMMAND = "curl";

    private static final double FIELD_WIDTH = 360.0;

    private NLFXMainController mainController;

    private TextField commandField;
    private TextField optionsField;

    public NLFXCurlDialog(NLFXMainController mainController) {
        super();

        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);
        this.setTitle("Setting of curl");
        dialogPane.setHeaderText("Set the curl command, which activates licenses through the network.");

        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        this.commandField = new TextField(
                Environments.getProp().getProperty(SentinelActivator.PROP_CURL_COMMAND, DEFAULT_COMMAND));
        this.commandField.setPrefWidth(FIELD_WIDTH);
        this.optionsField = new TextField(Environments.getProp().getProperty(SentinelActivator.PROP_CURL_OPTIONS, ""));
        this.optionsField.setPromptText("separated by blanks, e.g. --proxy http://host:8080");

        Button chooseButton = new Button("...");
        chooseButton.setOnAction(event -> this.chooseCommand());

        GridPane gridPane = new GridPane();
        gridPane.setHgap(8.0);
        gridPane.setVgap(8.0);
        gridPane.addRow(0, new Label("Command"), this.commandField, chooseButton);
        gridPane.addRow(1, new Label("Options"), this.optionsField);
        dialogPane.setContent(gridPane);

        this.setResultConverter(buttonType -> buttonType);
    }

    private void chooseCommand() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Path of curl");
        File file = chooser.showOpenDialog(this.mainController.getStage());
        if (file != null) {
            this.commandField.setText(file.getPath());
        }
    }

    /**
     * On OK stores the command (an empty one returns to "curl") and the options.
     */
    public boolean showAndSetProperties() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        if (optButtonType == null || !optButtonType.isPresent() || optButtonType.get() != ButtonType.OK) {
            return false;
        }

        String command = this.commandField.getText() == null ? "" : this.commandField.getText().trim();
        String options = this.optionsField.getText() == null ? "" : this.optionsField.getText().trim();
        Environments.getProp().setProperty(SentinelActivator.PROP_CURL_COMMAND, command.isEmpty() ? null : command);
        Environments.getProp().setProperty(SentinelActivator.PROP_CURL_OPTIONS, options.isEmpty() ? null : options);
        return true;
    }
}
