/*
 * Binds the SevenNet model combo, MPI toggle, info button and read-only help area to the e3gnn
 * pair_style and pair_coeff commands. updateControls turns the pair_coeff back into a model name.
 * It recognises three forms: a layer count followed by a folder, the serial-file path inside an
 * imported folder, or a bare pretrained name. modifyPairStyle writes the reverse, choosing the
 * form from the MPI toggle and whether the model is pretrained. The model list comes from
 * SevenNetModelType and is refreshed in setup before the first read. busyInput keeps control
 * updates made while reading from writing back into the input.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.gnnp.SevenNetModelType;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

/**
 * SevenNet, which runs in LAMMPS itself and so scales with MPI. Serial: "pair_style e3gnn" and
 * "pair_coeff * * model elements"; with MPI: "pair_style e3gnn/parallel" and
 * "pair_coeff * * layers model elements". A pretrained model is written by name; an imported one
 * (a folder of deployed files) as the path of its serial file, or with MPI as the folder and the
 * number of its parallel files.
 */
public final class SevenNetSetupper extends ForceFieldSetupper {

    /**
     * The serial model file expected inside each imported model folder.
     */
    private static final String SERIAL_FILE = "deployed_serial.pt";

    /**
     * Prefix of the per-layer MPI files. Files with this prefix that end in ".pt" are counted to
     * get the layer number.
     */
    private static final String PARALLEL_FILE = "deployed_parallel_";

    private ComboBox<String> sevenCombo;

    private ToggleButton sevenMpiToggle;

    private Button sevenInfoButton;

    private TextArea sevenArea;

    protected SevenNetSetupper(NLFXMainController mainController, LMInput input, ComboBox<String> sevenCombo,
            ToggleButton sevenMpiToggle, Button sevenInfoButton, TextArea sevenArea) {
        super(mainController, input);

        this.sevenCombo = sevenCombo;
        this.sevenMpiToggle = sevenMpiToggle;
        this.sevenInfoButton = sevenInfoButton;
        this.sevenArea = sevenArea;

        // With a null input no listener is registered, so the controls are filled only once, from
        // setup.
        if (this.input != null) {
            this.input.addOnCommandsRefreshed(lmInput -> this.updateControls());
        }
    }

    @Override
    protected void setup() {
        this.sevenCombo.setOnAction(event -> {
            if (!this.busyInput) {
                this.modifyPairStyle();
            }
        });

        this.setupToggle(this.sevenMpiToggle);

        this.sevenInfoButton.setText("");
        this.sevenInfoButton.setTooltip(new Tooltip("show information"));
        this.sevenInfoButton.getStyleClass().add("help-button");
        this.sevenInfoButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.INFO, 20.0, null, "help-button"));
        // Each click creates a new dialog.
        this.sevenInfoButton.setOnAction(event -> new LMFXSevenNetDialog().showAndBrowse());

        // The area is optional. It is filled once, and the caret is moved to 0 so the text shows
        // from its top rather than its end.
        if (this.sevenArea != null) {
            this.sevenArea.setEditable(false);
            LMFXSevenNetDialog.writeText(this.sevenArea);
            this.sevenArea.positionCaret(0);
        }

        // Refreshes the model types before updateControls builds the combo from them, so imported
        // folders appear in the list.
        SevenNetModelType.updateAdditionalModelTypes();
        this.updateControls();
    }

    /**
     * Lists the models and selects the one of pair_coeff (else the default); MPI follows an
     * e3gnn pair style.
     */
    private void updateControls() {
        this.busyInput = true;

        // The items are rebuilt on every refresh, so models added or removed on disk show up.
        this.sevenCombo.getItems().setAll(SevenNetModelType.values().stream().map(SevenNetModelType::getName).toList());

        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String style = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        // Matches "e3gnn" itself or any "e3gnn/..." variant, such as e3gnn/parallel.
        boolean isSevenNet = style != null && ("e3gnn".equals(style) || style.startsWith("e3gnn/"));

        String model = null;
        LMCommand cmdPairCoeff = isSevenNet ? this.input.getCommand("pair_coeff") : null;
        String[] values = cmdPairCoeff == null ? new String[0] : cmdPairCoeff.getValues();
        // Three forms are traced here. For "* * 3 /adds/m1 Si O" the values are digits then a
        // folder whose parent is the additional directory, giving m1. For "* *
        // /adds/m1/deployed_serial.pt Si" the grandparent is that directory, giving m1. Any other
        // value, such as a bare name, is taken as it is.
        if (values.length > 2) {
            File directory = SevenNetModelType.getAdditionalDirectory();
            File file = new File(values[2]);
            // Layer counts must start with 1 to 9. A value such as "0" or "03" is instead treated
            // as a path or a name.
            if (values.length > 3 && values[2].matches("[1-9][0-9]*")) {
                file = new File(values[3]);
                model = directory.equals(file.getParentFile()) ? file.getName() : null;
            } else if (file.getParentFile() != null && directory.equals(file.getParentFile().getParentFile())) {
                model = file.getParentFile().getName();
            } else {
                model = values[2];
            }
        }
        // A name that is not among the listed models, or no pair_coeff at all, falls back to the
        // default model.
        if (model == null || !this.sevenCombo.getItems().contains(model)) {
            model = SevenNetModelType.getDefaultModelType().getName();
        }
        this.sevenCombo.setValue(model);

        // For a non-SevenNet style the toggle is left as it is, keeping the user's last choice.
        if (isSevenNet) {
            this.sevenMpiToggle.setSelected(style.startsWith("e3gnn/parallel"));
        }

        this.busyInput = false;
    }

    @Override
    protected void modifyPairStyle() {
        if (this.input == null) {
            return;
        }

        // Removed before the model check, so an unknown model leaves no pair commands.
        this.input.removeAllCommands("pair_style");
        this.input.removeAllCommands("pair_coeff");

        String name = this.sevenCombo.getValue();
        SevenNetModelType modelType = name == null ? null : SevenNetModelType.valueOfName(name);
        // valueOfName gives null for a name it does not know, and then nothing is written.
        if (modelType == null) {
            return;
        }

        boolean mpi = this.sevenMpiToggle.isSelected();
        String model = name;
        if (!modelType.isPreTrained()) {
            File folder = new File(SevenNetModelType.getAdditionalDirectory(), name);
            if (mpi) {
                // The layer files are counted on disk at write time. For example,
                // deployed_parallel_0.pt to deployed_parallel_2.pt give "3" and then the quoted
                // absolute folder. A missing folder makes list return null, which counts as 0.
                String[] files = folder.list((dir, file) -> file.startsWith(PARALLEL_FILE) && file.endsWith(".pt"));
                model = (files == null ? 0 : files.length) + " \"" + folder.getAbsolutePath() + "\"";
            } else {
                // Serial form: the quoted absolute path of deployed_serial.pt inside the model
                // folder.
                model = "\"" + new File(folder, SERIAL_FILE).getAbsolutePath() + "\"";
            }
        }

        // For a pretrained model, model is still just the name, so MPI changes only the style
        // suffix.
        this.input.addCommand("pair_style e3gnn" + (mpi ? "/parallel" : ""));
        this.input.addCommand("pair_coeff * * " + model + this.mapElements());
    }
}
