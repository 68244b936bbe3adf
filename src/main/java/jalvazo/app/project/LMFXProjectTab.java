/*
 * Builds the tab for one LAMMPS project. The force-field editor, loaded from FXML, fills a scroll
 * pane, and a Run button at the bottom right opens the run dialog for the same project. The tab's
 * rescaleTimestep is handed to the editor controller as its units-changed action, so a change of
 * units style rewrites the timestep command of the project's input in place.
 */
package jalvazo.app.project;

import jalvazo.app.NLFXMainController;
import jalvazo.app.project.editor.input.lammps.forcefield.LMFXForceFieldController;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.lammps.LMProject;

import java.math.BigDecimal;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * The tab of a LAMMPS project: the force-field editor, and a Run button.
 */
public final class LMFXProjectTab extends Tab {

    /**
     * The time unit of each LAMMPS units style, as a power of ten of a second (lj has none).
     */
    private static final Map<String, Integer> TIME_EXPONENTS = Map.of(
            "real", -15, "metal", -12, "si", 0, "cgs", 0, "electron", -15, "micro", -6, "nano", -9);

    private NLFXMainController mainController;

    private LMProject project;

    public LMFXProjectTab(NLFXMainController mainController, LMProject project) {
        super();

        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.mainController = mainController;
        this.project = project;

        this.setText(project.getDirectory().getName());

        Node editor = null;
        try {
            // The controller instance is given before load(). Any failure while loading falls into
            // the catch, which puts an error label in place of the editor so that the tab still
            // opens.
            FXMLLoader fxmlLoader = new FXMLLoader(LMFXForceFieldController.class.getResource("LMFXForceField.fxml"));
            fxmlLoader.setController(new LMFXForceFieldController(mainController, project.getInput(),
                    project.getCell(), this::rescaleTimestep));
            editor = fxmlLoader.load();
        } catch (Exception e) {
            editor = new Label("ERROR: cannot show LMFXForceField.fxml.");
            e.printStackTrace();
        }

        ScrollPane scrollPane = new ScrollPane(editor);
        scrollPane.setFitToWidth(true);

        Button runButton = new Button("Run");
        // Each press builds a new dialog, and the boolean from showAndRun is not used here.
        runButton.setOnAction(event -> new LMFXRunDialog(this.mainController, this.project).showAndRun());
        HBox runBox = new HBox(runButton);
        runBox.setAlignment(Pos.CENTER_RIGHT);
        runBox.setPadding(new Insets(8.0));

        BorderPane basePane = new BorderPane(scrollPane);
        basePane.setBottom(runBox);
        this.setContent(basePane);
    }

    /**
     * The editor's units-changed action: keeps the time step the same length of time, e.g.
     * 0.001 (ps, metal) becomes 1 (fs, real).
     */
    private void rescaleTimestep(String oldUnits, String newUnits) {
        // A null style, a style with no entry (lj or an unknown one), or a missing timestep
        // command leaves the input untouched.
        Integer oldExponent = oldUnits == null ? null : TIME_EXPONENTS.get(oldUnits);
        Integer newExponent = newUnits == null ? null : TIME_EXPONENTS.get(newUnits);
        LMInput input = this.project.getInput();
        int index = input.indexOfCommand("timestep");
        if (oldExponent == null || newExponent == null || index < 0) {
            return;
        }

        BigDecimal timestep;
        try {
            // A value that is not a plain number throws and is left as it is.
            timestep = new BigDecimal(input.getCommand(index).getValue());
        } catch (RuntimeException e) {
            return;
        }

        // Scaling by 10^(old − new) turns a count of old time units into new ones. Metal to real
        // is 10^(−12 − (−15)) = 10^3, so 1 becomes the BigDecimal 1E+3, and toPlainString writes
        // 1000. Real to metal turns 1 into 0.001.
        timestep = timestep.scaleByPowerOfTen(oldExponent - newExponent).stripTrailingZeros();
        // The old command is removed before the new one is inserted at the same index, so the
        // timestep keeps its place in the script.
        input.removeCommand(index);
        input.addCommand(index, "timestep " + timestep.toPlainString());
        input.reload();
    }
}
