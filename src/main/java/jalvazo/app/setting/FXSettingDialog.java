/*
 * Base for settings dialogs. Subclasses call addTextField, addCheckBox and addExeButton in their
 * constructor to append labelled rows to a two-column grid, and they override setProperties.
 * showAndSetProperties blocks until the dialog closes. On OK only, it stores the path of every
 * executable button under its key and then calls setProperties. The exeButtons map remembers each
 * button by key in the order added, so they are stored in row order.
 */
package jalvazo.app.setting;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

/**
 * A settings dialog of labelled rows. The values are stored only on OK; Cancel, or closing the
 * dialog, leaves every setting as it was. The executable buttons follow PyFXPathDialog: the button
 * shows the chosen path, marked in red when it is not an existing file.
 */
public abstract class FXSettingDialog extends Dialog<ButtonType> {

    /**
     * Placeholder text, also used by getExeFile to mean no file. A path that reads exactly like
     * this text is therefore taken as none.
     */
    private static final String DEFAULT_TEXT_EXE = "Select Executable File";

    /**
     * Inline CSS that turns the button red.
     */
    private static final String ERROR_STYLE = "-fx-base: red";

    /**
     * May be null, as NLFXProxyDialog passes.
     */
    protected final NLFXMainController mainController;

    private final GridPane gridPane;

    /**
     * Keyed by property key. Adding a second button with the same key replaces the entry, so only
     * the later button is stored.
     */
    private final Map<String, Button> exeButtons = new LinkedHashMap<>();

    protected FXSettingDialog(NLFXMainController mainController, String title, String header) {
        super();

        this.mainController = mainController;

        DialogPane dialogPane = this.getDialogPane();

        // Style sheets and owner are set on the pane before any content is added.
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);

        this.setTitle(title);
        dialogPane.setHeaderText(header);

        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        this.gridPane = new GridPane();
        this.gridPane.setHgap(10.0);
        this.gridPane.setVgap(10.0);
        dialogPane.setContent(this.gridPane);

        // Identity converter, so showAndWait yields the pressed ButtonType itself.
        this.setResultConverter(buttonType -> buttonType);
    }

    private void addRow(String label, Node node) {
        // The row index is the current row count, so rows appear in the order of the add calls,
        // with the label in column 0 and the control in column 1.
        this.gridPane.addRow(this.gridPane.getRowCount(), new Label(label), node);
    }

    protected TextField addTextField(String label, String value) {
        // A null value shows as an empty field.
        TextField textField = new TextField(value == null ? "" : value);
        textField.setPrefColumnCount(24);
        this.addRow(label, textField);
        return textField;
    }

    protected CheckBox addCheckBox(String label, boolean selected) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(selected);
        this.addRow(label, checkBox);
        return checkBox;
    }

    /**
     * A button that chooses an executable file, shown with the file stored under the key (or the
     * default file when none is stored). On OK the file on the button is stored under the key.
     */
    protected void addExeButton(String label, String key, File defaultFile) {
        Button exeButton = new Button();
        // a fixed width, as PyFXPathDialog has, so that a long path does not squeeze the row labels
        exeButton.setPrefWidth(360.0);
        exeButton.setMaxWidth(Double.MAX_VALUE);
        // With mnemonic parsing off, an underscore in a path is shown as typed rather than read as
        // a keyboard mnemonic.
        exeButton.setMnemonicParsing(false);
        File file = Environments.getProp().getFileProperty(key, defaultFile);
        this.updateExeButtonPath(exeButton, file == null ? null : file.getPath());

        exeButton.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Path of " + label);

            // The chooser opens at the folder of the shown path, with its name preselected, only
            // when that folder exists. Otherwise it opens at its own default location.
            File initFile = getExeFile(exeButton);
            File initDir = initFile == null ? null : initFile.getParentFile();
            if (initDir != null && initDir.isDirectory()) {
                chooser.setInitialDirectory(initDir);
                chooser.setInitialFileName(initFile.getName());
            }

            // Cancelling the chooser returns null, which leaves the current path in place.
            File exeFile = chooser.showOpenDialog(this.getDialogPane().getScene().getWindow());
            // An existing file is not required here; updateExeButtonPath marks a bad path instead.
            if (exeFile != null) {
                this.updateExeButtonPath(exeButton, exeFile.getPath());
            }
        });

        this.exeButtons.put(key, exeButton);
        this.addRow(label, exeButton);
    }

    private void updateExeButtonPath(Button exeButton, String path) {
        // A blank path resets the button to the placeholder with no tooltip and no red mark.
        if (path == null || path.trim().isEmpty()) {
            exeButton.setText(DEFAULT_TEXT_EXE);
            exeButton.setTooltip(null);
            exeButton.setStyle("");
        } else {
            // The path is trimmed before use, so " /usr/bin/python " shows and tests as
            // "/usr/bin/python".
            exeButton.setText(path.trim());
            exeButton.setTooltip(new Tooltip(path.trim()));
            // A path that is not an existing file is still shown and saved, but marked in red.
            exeButton.setStyle(new File(path.trim()).isFile() ? "" : ERROR_STYLE);
        }
    }

    /**
     * The file shown on the button; null while it shows the placeholder.
     */
    private static File getExeFile(Button exeButton) {
        String text = exeButton.getText();
        // Button text is always trimmed or the placeholder, so the exact comparison with
        // DEFAULT_TEXT_EXE is enough.
        if (text == null || text.trim().isEmpty() || DEFAULT_TEXT_EXE.equals(text)) {
            return null;
        }
        return new File(text.trim());
    }

    /**
     * Stores the trimmed text under the key; a blank text removes the key.
     */
    protected static void storeText(String key, TextField textField) {
        // Null text counts as blank.
        String text = textField.getText() == null ? "" : textField.getText().trim();
        if (text.isEmpty()) {
            Environments.getProp().removeProperty(key);
        } else {
            Environments.getProp().setProperty(key, text);
        }
    }

    /**
     * Stores the whole number under the key; a blank text removes the key, and a text that is not
     * a whole number keeps the stored value.
     */
    protected static void storeInt(String key, TextField textField) {
        String text = textField.getText() == null ? "" : textField.getText().trim();
        try {
            if (text.isEmpty()) {
                Environments.getProp().removeProperty(key);
            } else {
                // For example, "08" stores 8. "1.5" and "99999999999", which overflows int, both
                // throw NumberFormatException.
                Environments.getProp().setProperty(key, Integer.parseInt(text));
            }
        } catch (NumberFormatException e) {
            // the stored value stays
        }
    }

    /**
     * Stores the values of the dialog other than the executables; called on OK only.
     */
    protected void setProperties() {
    }

    /**
     * True when OK was pressed and the settings were stored.
     */
    public boolean showAndSetProperties() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        // An empty result or any button other than OK stores nothing.
        if (!optButtonType.isPresent() || optButtonType.get() != ButtonType.OK) {
            return false;
        }

        // A button left at its placeholder removes its key.
        this.exeButtons.forEach((key, exeButton) -> Environments.getProp().setProperty(key, getExeFile(exeButton)));
        // Runs after the executables are stored, so an override sees those values already saved.
        this.setProperties();
        return true;
    }
}
