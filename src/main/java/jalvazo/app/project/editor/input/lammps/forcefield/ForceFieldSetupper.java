/*
 * Shared logic for the force-field controls. Subclasses wire their controls in setup and write
 * pair_style and pair_coeff in modifyPairStyle. This base gives them file buttons, yes/no toggles,
 * element lists built from the atom types, and import of potential files into the project
 * directory. User changes to toggles and imported files call modifyPairStyle. Subclasses set
 * busyInput while they refresh controls from the input, so those refreshes do not rewrite it.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.ui.ToggleGraphics;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.data.LMAtomType;
import jalvazo.input.lammps.data.LMData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Base of the controls of one family of force fields, which write its pair_style and pair_coeff.
 */
public abstract class ForceFieldSetupper {

    /**
     * This text also means that no file is chosen: setupFileButton turns an enabled button red
     * while it shows exactly this text.
     */
    protected static final String POTFILE_INIT_TEXT = "Select Potential File";

    protected NLFXMainController mainController;

    protected LMInput input;

    /**
     * True while the controls are refreshed from the input, so that they do not rewrite it.
     */
    protected boolean busyInput;

    protected ForceFieldSetupper(NLFXMainController mainController, LMInput input) {
        this.mainController = mainController;
        this.input = input;
    }

    protected abstract void setup();

    /**
     * Called when a toggle is changed by the user and after a potential file is copied in.
     */
    protected abstract void modifyPairStyle();

    /**
     * True when the project directory exists; otherwise tells the user and gives false.
     */
    protected boolean checkProjectDirectory() {
        // A null input, a null directory and a path that is not a directory all fail.
        File directory = this.input == null ? null : this.input.getDirectory();
        if (directory != null && directory.isDirectory()) {
            return true;
        }

        Alert alert = new Alert(AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("The project directory does not exist.");
        // Blocks until the alert is closed, so the caller's action never runs before that.
        alert.showAndWait();
        return false;
    }

    /**
     * The element of each atom type in type order, each with a leading space, e.g. " Cu Ni Cu";
     * a type without a name maps to NULL.
     */
    protected String mapElements() {
        StringBuilder builder = new StringBuilder();
        for (String name : this.elementNames()) {
            // A blank or missing name keeps its slot as NULL, so there is one entry per type.
            // Types Cu, blank and Ni give " Cu NULL Ni".
            builder.append(' ').append(name == null || name.isBlank() ? "NULL" : name.trim());
        }

        return builder.toString();
    }

    /**
     * The distinct elements in type order, each with a leading space, e.g. " Cu Ni".
     */
    protected String listElements() {
        // LinkedHashSet keeps first-seen order and drops repeats, so Cu, Ni, Cu gives " Cu Ni".
        // Blank names are left out rather than written as NULL.
        Set<String> names = new LinkedHashSet<>();
        for (String name : this.elementNames()) {
            if (name != null && !name.isBlank()) {
                names.add(name.trim());
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            builder.append(' ').append(name);
        }

        return builder.toString();
    }

    private List<String> elementNames() {
        LMData data = this.input == null ? null : this.input.getData();
        List<LMAtomType> atomTypes = data == null ? null : data.getAtomTypes();
        // With no input, no data or no type list the result is empty, so both element strings are
        // empty too.
        return atomTypes == null ? List.of()
                : atomTypes.stream().map(atomType -> atomType == null ? null : atomType.getName()).toList();
    }

    /**
     * Gives the button the file-button look: red while enabled with no file chosen, and Enter
     * pressing it. A press first checks the project directory, then runs the action.
     */
    protected void setupFileButton(Button button, Runnable action) {
        button.getStyleClass().add("file-button");
        // A click and Enter both come through this handler, so the directory check always runs
        // before the action.
        button.setOnAction(event -> {
            if (this.checkProjectDirectory()) {
                action.run();
            }
        });
        button.setOnKeyPressed(event -> {
            if (event != null && KeyCode.ENTER.equals(event.getCode())) {
                button.fire();
            }
        });

        // Recomputed whenever the text or the disabled state changes; a null style removes the
        // red.
        Runnable status = () -> button.setStyle(
                !button.isDisable() && POTFILE_INIT_TEXT.equals(button.getText()) ? "-fx-base: red" : null);
        button.textProperty().addListener(o -> status.run());
        button.disableProperty().addListener(o -> status.run());
        status.run();
    }

    /**
     * Makes a yes/no toggle whose changes by the user rewrite the pair style; Enter flips it.
     */
    protected void setupToggle(ToggleButton toggle) {
        // The label is cleared, so the graphic alone shows the state.
        toggle.setText("");
        toggle.setStyle("-fx-base: transparent");

        Runnable graphics = () -> {
            boolean selected = toggle.isSelected();
            toggle.setGraphic(ToggleGraphics.getGraphic(200.0, 24.0, selected,
                    selected ? "yes" : "no", selected ? "toggle-graphic-on" : "toggle-graphic-off"));
        };
        // Changes made while busyInput is true only redraw; other changes also rewrite the pair
        // style. Enter goes through setSelected, so it counts as a user change.
        toggle.selectedProperty().addListener(o -> {
            graphics.run();
            if (!this.busyInput) {
                this.modifyPairStyle();
            }
        });
        toggle.setOnKeyPressed(event -> {
            if (event != null && KeyCode.ENTER.equals(event.getCode())) {
                toggle.setSelected(!toggle.isSelected());
            }
        });
        // Draws the initial state, since the listener only runs on later changes.
        graphics.run();
    }

    /**
     * Shows the name when that file is in the project directory, otherwise the initial text.
     */
    protected void updateFileButton(Button button, String name) {
        File directory = this.input == null ? null : this.input.getDirectory();
        // With a blank name, no directory, or a name that is not an existing file in the project
        // directory, the button shows the initial text.
        File file = directory == null || name == null || name.isBlank() ? null : new File(directory, name.trim());

        if (file != null && file.isFile()) {
            button.setText(file.getName());
            button.setTooltip(new Tooltip(file.getPath()));
        } else {
            button.setText(POTFILE_INIT_TEXT);
            button.setTooltip(null);
        }
    }

    /**
     * Lets the user choose a potential file (starting in the force-field folder), removes the
     * project's other files that oldFiles accepts, and copies the chosen file in, with the files
     * beside it that companions accepts (if not null). The button shows the copy (the initial text
     * when it failed), and a copy rewrites the pair style. Cancelling changes nothing.
     */
    protected void selectPotentialFile(Button button, String title, FileChooser.ExtensionFilter filter,
            FilenameFilter oldFiles, FilenameFilter companions) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(filter);

        // The force-field folder is used only when it exists; otherwise the chooser starts at its
        // own default.
        String initPath = Environments.getFilePaths().getForceFieldPath();
        File initDir = initPath == null ? null : new File(initPath);
        if (initDir != null && initDir.isDirectory()) {
            chooser.setInitialDirectory(initDir);
        }

        Stage stage = this.mainController == null ? null : this.mainController.getStage();
        // With no stage no chooser is shown. Cancelling also gives null, and both cases return
        // before any file is touched.
        File srcFile = stage == null ? null : chooser.showOpenDialog(stage);
        File directory = this.input == null ? null : this.input.getDirectory();
        if (srcFile == null || directory == null) {
            return;
        }

        // Old potential files are deleted before the copy. The chosen file is spared when it was
        // picked from the project directory itself, so it is not deleted before it is copied.
        File[] files = directory.listFiles(oldFiles);
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].getAbsoluteFile().equals(srcFile.getAbsoluteFile())) {
                files[i].delete();
            }
        }

        // Companions come from the chosen file's folder and are copied under the same names before
        // the main file.
        File[] others = companions == null ? null : srcFile.getParentFile().listFiles(companions);
        for (int i = 0; others != null && i < others.length; i++) {
            FileTools.copyAllFiles(others[i], new File(directory, others[i].getName()));
        }

        File dstFile = new File(directory, srcFile.getName());
        boolean copied = FileTools.copyAllFiles(srcFile, dstFile);
        // A failed copy passes null, which shows the initial text and turns the button red.
        this.updateFileButton(button, copied ? dstFile.getName() : null);
        if (copied) {
            this.modifyPairStyle();
            // reload runs after the pair style is rewritten, so it sees the new commands.
            this.input.reload();
        }
    }
}
