/*
 * Binds a file button and an eatom toggle to the NeuralMD (nnp) force field of a LAMMPS input,
 * keeping the controls and the input's pair_style and pair_coeff commands in step in both
 * directions. The constructor registers a refresh listener that reads the commands back into the
 * button text and the toggle state. setup() must then be called to style the controls and attach
 * their handlers. Picking a potential file copies it into the input directory, after which
 * modifyPairStyle rebuilds both commands from the button text, the toggle and withCharge. The
 * inherited busyInput flag stops the toggle listener from rewriting commands while they are being
 * read back.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.ui.ToggleGraphics;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class NeuralMDSetupper extends ForceFieldSetupper {

    private static final String BUTTON_CLASS = "file-button";

    /**
     * Applied to the toggle so that only the drawn graphic shows, not the control's base colour.
     */
    private static final String TOGGLE_STYLE = "-fx-base: transparent";

    /**
     * Style classes handed to ToggleGraphics for the selected and unselected graphic.
     */
    private static final String TOGGLE_STYLE_YES = "toggle-graphic-on";

    private static final String TOGGLE_STYLE_NO = "toggle-graphic-off";

    /**
     * Size of the toggle graphic in pixels.
     */
    private static final double TOGGLE_WIDTH = 200.0;

    private static final double TOGGLE_HEIGHT = 24.0;

    private Button neuralMdButton;

    private ToggleButton nmdEatomToggle;

    /**
     * Chooses pair_style nnp/coul/long 10.0 over plain nnp. It is read only by modifyPairStyle, so
     * a change takes effect at the next rebuild of the commands, not when it is set.
     */
    private boolean withCharge;

    /**
     * Both controls are required, and a null one throws IllegalArgumentException. A null input is
     * tolerated, and then no refresh listener is registered.
     */
    protected NeuralMDSetupper(NLFXMainController mainController, LMInput input, Button neuralMdButton, ToggleButton nmdEatomToggle) {
        super(mainController, input);

        if (neuralMdButton == null) {
            throw new IllegalArgumentException("neuralMdButton is null.");
        }

        if (nmdEatomToggle == null) {
            throw new IllegalArgumentException("nmdEatomToggle is null.");
        }

        this.neuralMdButton = neuralMdButton;
        this.nmdEatomToggle = nmdEatomToggle;
        this.withCharge = false;
        this.busyInput = false;

        if (this.input != null) {
            this.input.addOnCommandsRefreshed(lmInput -> {
                // busyInput is raised around the read-back because updateSelectedOfNmdEatomToggle
                // fires the toggle's selection listener. Without the flag, that listener would
                // call modifyPairStyle and rewrite the very commands being read.
                this.busyInput = true;
                boolean isNeuralMD = this.isPairStyleNeuralMD();
                this.updateTextOfNeuralMdButton(isNeuralMD);
                this.updateSelectedOfNmdEatomToggle(isNeuralMD);
                this.busyInput = false;
            });
        }
    }

    protected void setWithCharge(boolean withCharge) {
        this.withCharge = withCharge;
    }

    @Override
    protected void setup() {
        // Both controls start from one check of pair_style. When it is not nnp, the button shows
        // the placeholder and the toggle is cleared.
        boolean isNeuralMD = this.isPairStyleNeuralMD();

        this.setupNeuralMdButton(isNeuralMD);
        this.setupNmdEatomToggle(isNeuralMD);
    }

    private void setupNeuralMdButton(boolean isNeuralMD) {
        if (this.neuralMdButton == null) {
            return;
        }

        this.neuralMdButton.getStyleClass().add(BUTTON_CLASS);
        this.updateTextOfNeuralMdButton(isNeuralMD);
        this.updateStatusOfNeuralMdButton();

        // A click opens the file chooser only if checkProjectDirectory succeeds.
        this.neuralMdButton.setOnAction(event -> {
            if (!this.checkProjectDirectory()) {
                return;
            }

            this.selectPotFileNeural();
        });

        // Enter runs whatever action handler is currently set, with a new ActionEvent, so the
        // keyboard path goes through the same directory check as a click.
        this.neuralMdButton.setOnKeyPressed(event -> {
            if (event != null && KeyCode.ENTER.equals(event.getCode())) {
                EventHandler<ActionEvent> handle = this.neuralMdButton.getOnAction();
                if (handle != null) {
                    handle.handle(new ActionEvent());
                }
            }
        });

        // Re-evaluating the red highlight on every text or disabled-state change keeps it correct
        // after selectPotFileNeural or a refresh changes the text.
        this.neuralMdButton.textProperty().addListener(o -> this.updateStatusOfNeuralMdButton());

        this.neuralMdButton.disableProperty().addListener(o -> this.updateStatusOfNeuralMdButton());
    }

    private void updateTextOfNeuralMdButton(boolean isNeuralMD) {
        if (this.neuralMdButton == null) {
            return;
        }

        // The file name is the third pair_coeff value, trimmed, e.g. nnp.data in pair_coeff * *
        // nnp.data. It is looked up only when the style is nnp.
        String neuralMdName = null;
        if (isNeuralMD) {
            LMCommand cmdPairCoeff = this.input == null ? null : this.input.getCommand("pair_coeff");
            if (cmdPairCoeff != null) {
                String[] values = cmdPairCoeff.getValues();
                if (values != null && values.length > 2) {
                    neuralMdName = values[2];
                }
                neuralMdName = neuralMdName == null ? null : neuralMdName.trim();
            }
        }

        File neuralMdFile = null;
        File directory = this.input == null ? null : this.input.getDirectory();
        if (directory != null && neuralMdName != null && !neuralMdName.isEmpty()) {
            neuralMdFile = new File(directory, neuralMdName);
        }

        // The name is shown only if it resolves to an existing regular file in the input
        // directory. A missing directory, a missing file or an exception from isFile all fall back
        // to POTFILE_INIT_TEXT with no tooltip.
        boolean hasNeuralMdFile = false;
        if (neuralMdFile != null) {
            try {
                hasNeuralMdFile = neuralMdFile.isFile();
            } catch (Exception e) {
                hasNeuralMdFile = false;
            }
        }

        if (hasNeuralMdFile) {
            this.neuralMdButton.setText(neuralMdName);
            this.neuralMdButton.setTooltip(new Tooltip(neuralMdFile.getPath()));
        } else {
            this.neuralMdButton.setText(POTFILE_INIT_TEXT);
            this.neuralMdButton.setTooltip(null);
        }
    }

    private void updateStatusOfNeuralMdButton() {
        if (this.neuralMdButton == null) {
            return;
        }

        // Red marks an enabled button that still shows the placeholder, that is, one with no
        // potential file chosen. Disabled or named buttons have their inline style cleared.
        if (!this.neuralMdButton.isDisable() && POTFILE_INIT_TEXT.equals(this.neuralMdButton.getText())) {
            this.neuralMdButton.setStyle("-fx-base: red");
        } else {
            this.neuralMdButton.setStyle(null);
        }
    }

    private void selectPotFileNeural() {
        FileChooser chooser = new FileChooser();

        chooser.setTitle("Select potential file of NeuralMD");

        // On macOS the filter accepts every file and shows the NeuralMD file name pattern only in
        // its description. Elsewhere the filter itself matches names starting with that file name.
        if (Environments.isMac()) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                        "Potential file (" + ForceFieldUtil.getNeuralMDFileName() + "*)",
                        "*.*"));
        } else {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Potential file",
                        ForceFieldUtil.getNeuralMDFileName() + "*"));
        }

        // The chooser opens in the configured force field directory only when that path is an
        // existing directory; otherwise the chooser's default location is used.
        String initPath = Environments.getFilePaths().getForceFieldPath();
        File initDir = initPath == null ? null : new File(initPath);
        if (initDir != null) {
            try {
                if (initDir.isDirectory()) {
                    chooser.setInitialDirectory(initDir);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File srcFile = null;
        // Without a stage no dialog is shown, and cancelling the dialog yields null. Either way
        // the method ends with nothing changed.
        Stage stage = this.mainController == null ? null : this.mainController.getStage();
        if (stage != null) {
            srcFile = chooser.showOpenDialog(stage);
        }
        if (srcFile == null) {
            return;
        }

        String fileName = srcFile.getName();
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        File directory = this.input == null ? null : this.input.getDirectory();
        if (directory == null) {
            return;
        }

        try {
            // Every existing NeuralMD potential file in the input directory, but the chosen one, is
            // deleted before the copy, so only the new one remains. Deletion errors are ignored. If
            // the copy then fails, the old files are already gone and the button is reset.
            File[] files = directory.listFiles((dir, name) -> ForceFieldUtil.isNeuralMDFileName(name));
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Comparing absolute files spares the chosen file when it was picked from the
                    // input directory itself.
                    if (file != null && !file.getAbsoluteFile().equals(srcFile.getAbsoluteFile())) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        // The copy keeps the source file name, so the button text and pair_coeff refer to that
        // name relative to the input directory.
        File dstFile = new File(directory, fileName);

        boolean copied = false;
        try {
            copied = FileTools.copyAllFiles(srcFile, dstFile);
        } catch (Exception e) {
            copied = false;
        }

        if (this.neuralMdButton != null) {
            if (copied) {
                this.neuralMdButton.setText(dstFile.getName());
                this.neuralMdButton.setTooltip(new Tooltip(dstFile.getPath()));
            } else {
                this.neuralMdButton.setText(POTFILE_INIT_TEXT);
                this.neuralMdButton.setTooltip(null);
            }
        }

        // Only a successful copy rewrites the commands and reloads the input. On failure the
        // button shows the placeholder, but pair_style and pair_coeff stay as they were.
        if (copied) {
            this.modifyPairStyle();
            if (this.input != null) {
                this.input.reload();
            }
        }
    }

    private void setupNmdEatomToggle(boolean isNeuralMD) {
        if (this.nmdEatomToggle == null) {
            return;
        }

        // The label is drawn by the graphic, so the control's own text is emptied.
        this.nmdEatomToggle.setText("");
        this.nmdEatomToggle.setStyle(TOGGLE_STYLE);

        // The initial selection is set before the listener is attached, so reading the commands
        // here does not trigger modifyPairStyle.
        this.updateSelectedOfNmdEatomToggle(isNeuralMD);
        this.updateGraphicsOfNmdEatomToggle();

        // The graphic follows every selection change, but the commands are rewritten only when
        // busyInput is false, so a refresh never writes them back.
        this.nmdEatomToggle.selectedProperty().addListener(o -> {
            this.updateGraphicsOfNmdEatomToggle();
            if (!this.busyInput) {
                this.modifyPairStyle();
            }
        });

        // Enter flips the selection, which runs the listener above just as a click does.
        this.nmdEatomToggle.setOnKeyPressed(event -> {
            if (event != null && event.getCode() == KeyCode.ENTER) {
                this.nmdEatomToggle.setSelected(!this.nmdEatomToggle.isSelected());
            }
        });
    }

    private void updateSelectedOfNmdEatomToggle(boolean isNeuralMD) {
        if (this.nmdEatomToggle == null) {
            return;
        }

        // The toggle is selected only when the fourth value is exactly eatom and the fifth,
        // trimmed, is zero. With the example below it is on. A missing eatom pair, or eatom
        // followed by another word, turns it off.
        String eatomValue = null;
        if (isNeuralMD) {
            LMCommand cmdPairCoeff = this.input == null ? null : this.input.getCommand("pair_coeff");
            if (cmdPairCoeff != null) {
                // e.g., pair_coeff * * {{modelname}} eatom zero .....
                String[] values = cmdPairCoeff.getValues();
                if (values != null && values.length > 4 && values[3] != null && "eatom".equals(values[3])) {
                    eatomValue = values[4];
                }
                eatomValue = eatomValue == null ? null : eatomValue.trim();
            }
        }

        if (eatomValue != null && "zero".equals(eatomValue)) {
            this.nmdEatomToggle.setSelected(true);
        } else {
            this.nmdEatomToggle.setSelected(false);
        }
    }

    private void updateGraphicsOfNmdEatomToggle() {
        if (this.nmdEatomToggle == null) {
            return;
        }

        // Selected means eatom zero and is labelled without bias; unselected is labelled with
        // bias.
        if (this.nmdEatomToggle.isSelected()) {
            this.nmdEatomToggle.setGraphic(
                    ToggleGraphics.getGraphic(TOGGLE_WIDTH, TOGGLE_HEIGHT, true, "without bias", true, TOGGLE_STYLE_YES));
        } else {
            this.nmdEatomToggle.setGraphic(
                    ToggleGraphics.getGraphic(TOGGLE_WIDTH, TOGGLE_HEIGHT, false, "with bias", true, TOGGLE_STYLE_NO));
        }
    }

    @Override
    protected void modifyPairStyle() {
        if (this.input == null) {
            return;
        }

        // Both commands are always removed first. So when no file is chosen (empty text or the
        // placeholder), the input ends up with neither command.
        this.input.removeAllCommands("pair_style");
        this.input.removeAllCommands("pair_coeff");

        String name = this.neuralMdButton == null ? null : this.neuralMdButton.getText();
        name = name == null ? null : name.trim();

        if (name == null || name.isEmpty() || POTFILE_INIT_TEXT.equals(name)) {
            return;
        }

        if (this.withCharge) {
            this.input.addCommand("pair_style nnp/coul/long 10.0");
        } else {
            this.input.addCommand("pair_style nnp");
        }

        String elems = this.mapElements();
        elems = elems == null ? "" : elems;

        // With the toggle on and a file nnp.data, the result is pair_coeff * * nnp.data eatom zero
        // followed by the mapped elements. With it off, the mapped-elements string is appended
        // directly after the name, with no space added here.
        boolean eatomZero = this.nmdEatomToggle == null ? false : this.nmdEatomToggle.isSelected();
        if (eatomZero) {
            this.input.addCommand("pair_coeff * * " + name + " eatom zero " + elems);
        } else {
            this.input.addCommand("pair_coeff * * " + name + elems);
        }
    }

    private boolean isPairStyleNeuralMD() {
        boolean isNeuralMD = false;

        // The style counts as NeuralMD when the pair_style value is exactly nnp or starts with
        // nnp/. So nnp/coul/long, as written by modifyPairStyle, matches, while a style such as
        // nnpx does not.
        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String valPairStyle = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        if (valPairStyle != null && ("nnp".equals(valPairStyle) || valPairStyle.startsWith("nnp/"))) {
            isNeuralMD = true;
        }

        return isNeuralMD;
    }
}
