/*
 * Tests the force-field editor inside a real project tab of a shown main window, on a project read
 * from a temporary XYZ file. Each test builds the project, opens it with open, drives controls
 * found by FXML id on the JavaFX thread through FX, and reads back the LAMMPS input lines and atom
 * data the editor writes. Alerts are answered by a task that requeues itself on the JavaFX thread
 * until one shows. Native file choosers are driven with xdotool, so those tests need an X display,
 * xdotool and a chooser with a location entry.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.FX;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.LMFXProjectTab;
import jalvazo.app.project.editor.input.lammps.ElementAnsatz;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.data.LMAtom;
import jalvazo.input.lammps.gnnp.OrbModelType;
import jalvazo.project.lammps.LMProject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The force-field editor as the project tab shows it, on a project made from an XYZ file of one
 * Ni and two Cu atoms (types Ni, Cu).
 */
@Timeout(120)
class LMFXForceFieldControllerTest {

    /**
     * Set by newProject; line reads its input.
     */
    private LMProject project;

    /**
     * Set by open and closed after each test.
     */
    private Stage stage;

    private LMProject newProject() throws Exception {
        File xyz = Files.createTempFile("NiCu", ".xyz").toFile();
        // An atom count of 3, an empty comment line, then one line per atom with element and
        // coordinates.
        Files.writeString(xyz.toPath(), "3\n\nNi 0 0 0\nCu 2.5 0 0\nCu 0 2.5 0\n");
        // The project's directory is where tests later put potential and model files.
        this.project = new LMProject(xyz);
        return this.project;
    }

    private Scene open() throws Exception {
        return FX.call(() -> {
            this.stage = new Stage();
            NLFXMainController mainController = new NLFXMainController(this.stage);
            mainController.getTabPane().getTabs().add(new LMFXProjectTab(mainController, this.project));
            this.stage.show();
            return this.stage.getScene();
        });
    }

    @AfterEach
    void close() throws Exception {
        FX.run(() -> this.stage.close());
    }

    @SuppressWarnings("unchecked")
    private static <T> T node(Scene scene, String id) {
        // Looks up by CSS id and returns the first match or null; the cast is unchecked, so a
        // wrong type fails only where the result is used.
        return (T) scene.lookup("#" + id);
    }

    private String line(String key) {
        LMCommand command = this.project.getInput().getCommand(key);
        // Null when the input has no such command; otherwise the whole command line as text.
        return command == null ? null : command.toString();
    }

    /** Presses OK of the alert about to show, and gives its header and content. */
    private static StringBuilder answerAlert() {
        StringBuilder text = new StringBuilder();
        // A one-element array lets the lambda refer to itself when it requeues.
        Runnable[] press = new Runnable[1];
        press[0] = () -> {
            for (Window window : Window.getWindows()) {
                // Finds the alert's dialog pane anywhere in the scene of a showing window.
                if (window.isShowing() && window.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
                    // Header and content are joined by one space, which the assertions' expected
                    // text relies on.
                    text.append(pane.getHeaderText()).append(' ').append(pane.getContentText());
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    return;
                }
            }
            // No alert yet: tries again on a later turn of the JavaFX thread, with no limit, until
            // one shows.
            Platform.runLater(press[0]);
        };
        // Queued before the caller fires the button, so it can run in the alert's nested event
        // loop; the returned builder is filled in later.
        Platform.runLater(press[0]);
        return text;
    }

    private static String xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).start();
        // Trimmed, so an empty string means nothing matched.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        // The exit status is ignored; callers go by the output.
        process.waitFor();
        return out;
    }

    /** Presses the button and pastes the file's path into the native file chooser it opens. */
    private static void choose(Button button, String title, File file) throws Exception {
        // pasted whole, as typing races the location entry's completion
        FX.run(() -> Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, file.getAbsolutePath())));
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Fired through runLater rather than FX.run, because the native chooser holds the JavaFX
        // thread until it closes; done completes once the button's action returns.
        Platform.runLater(() -> {
            button.fire();
            done.complete(null);
        });
        String window = "";
        // Looks for a visible window with the title every 100 ms, for up to about 20 seconds.
        for (int i = 0; i < 200 && window.isEmpty(); i++) {
            Thread.sleep(100);
            window = xdotool("search", "--onlyvisible", "--name", title);
        }
        // Several matching windows are listed one per line; the first is used.
        window = window.split("\n")[0];
        xdotool("windowfocus", "--sync", window);
        // Ctrl+L opens the chooser's location entry; the pauses let each key take effect before
        // the next.
        xdotool("key", "ctrl+l");
        Thread.sleep(500);
        // Selects any text already in the entry and replaces it with the path from the clipboard.
        xdotool("key", "ctrl+a", "ctrl+v");
        Thread.sleep(500);
        xdotool("key", "Return");
        try {
            // Fails with a timeout if the button's action has not returned within 30 seconds.
            done.get(30, TimeUnit.SECONDS);
        } finally {
            // a chooser left open would hold the JavaFX thread
            for (int i = 0; i < 3 && !done.isDone(); i++) {
                // Up to three Escapes, half a second apart, until the chooser returns.
                xdotool("windowfocus", window);
                xdotool("key", "Escape");
                Thread.sleep(500);
            }
        }
    }

    @Test
    void choosingPotentialFileAlreadyInProjectKeepsIt() throws Exception {
        this.newProject();
        Scene scene = this.open();
        ComboBox<String> combo = node(scene, "forcefieldCombo");
        // Each case gives the combo value, the button id, the word in the chooser title, the file
        // name, and text the pair_coeff line must contain.
        String[][] cases = {
            {"EAM / MEAM", "eamButton", "EAM", "Cu_u3.eam", "pair_coeff * * Cu_u3.eam"},
            {"Tersoff", "tersoffButton", "Tersoff", "NiCu.tersoff", "pair_coeff * * NiCu.tersoff Ni Cu"},
            {"NeuralMD", "neuralMdButton", "NeuralMD", "potential.nnp.NiCu", "potential.nnp.NiCu"}};
        for (String[] c : cases) {
            // The file already lies in the project directory, so the editor must use it where it
            // is and leave its content unchanged.
            File file = new File(this.project.getDirectory(), c[3]);
            Files.writeString(file.toPath(), "potential\n");
            FX.run(() -> combo.setValue(c[0]));
            choose(node(scene, c[1]), "Select potential file of " + c[2], file);
            assertEquals("potential\n", Files.readString(file.toPath()), c[0]);
            // For Tersoff the element names Ni Cu follow the file, in the project's type order.
            assertTrue(this.line("pair_coeff").contains(c[4]), this.line("pair_coeff"));
        }
    }

    @Test
    void switchRewritesInputAndRescalesTimestep() throws Exception {
        this.newProject();
        Scene scene = this.open();
        ComboBox<String> combo = node(scene, "forcefieldCombo");
        // The tab pane with exactly four tabs is taken as the editor's category tabs; the first
        // such pane is used.
        TabPane tabs = (TabPane) scene.getRoot().lookupAll(".tab-pane").stream()
                .filter(pane -> ((TabPane) pane).getTabs().size() == 4).findFirst().get();

        FX.run(() -> combo.setValue("Lennard-Jones"));
        assertEquals("units metal", this.line("units"));
        assertEquals("atom_style atomic", this.line("atom_style"));
        assertEquals("pair_style lj/cut 10.0", this.line("pair_style"));
        assertEquals("Lennard-Jones", this.project.getData().getForceField());
        assertEquals("Conventional", tabs.getSelectionModel().getSelectedItem().getText());

        // ReaxFF needs real units and charges, so units and atom style both change.
        FX.run(() -> combo.setValue("ReaxFF"));
        assertEquals("units real", this.line("units"));
        assertEquals("atom_style charge", this.line("atom_style"));
        assertEquals("timestep 0.5", this.line("timestep"));
        assertEquals("Many-body", tabs.getSelectionModel().getSelectedItem().getText());

        // Back in metal units the timestep reads 0.0005: 0.5 fs of real units is 0.0005 ps.
        // SevenNet's pair_coeff names the elements in type order.
        FX.run(() -> combo.setValue("SevenNet"));
        assertEquals("units metal", this.line("units"));
        assertEquals("timestep 0.0005", this.line("timestep"));
        assertEquals("pair_style e3gnn", this.line("pair_style"));
        assertEquals("pair_coeff * * 7net-0 Ni Cu", this.line("pair_coeff"));
    }

    @Test
    void applyNeutralisesChargeOrRefusesOPLSAA() throws Exception {
        this.newProject();
        Scene scene = this.open();
        ComboBox<String> combo = node(scene, "forcefieldCombo");
        TableView<ElementAnsatz> table = node(scene, "elementTable");
        Button apply = node(scene, "forcefieldButton");

        FX.run(() -> {
            combo.setValue("Charge & Lennard-Jones");
            // The first row is Ni, so with one Ni atom the total charge becomes 1.0 before apply.
            table.getItems().get(0).setCharge(1.0);
        });
        // The answering task is queued before apply fires, so it catches the alert apply shows.
        StringBuilder text = answerAlert();
        FX.run(apply::fire);

        // The alert reports the total before neutralising, in the editor's number format.
        assertTrue(text.toString().startsWith("Total charge was   1.000000 ."), text.toString());
        double sum = 0.0;
        for (LMAtom atom : this.project.getData().getAtoms()) {
            sum += atom.getQ();
        }
        assertEquals(0.0, sum, 1.0e-12);
        // Ni ends at 2/3, which is its 1.0 minus the mean charge 1/3 over the three atoms.
        assertEquals(2.0 / 3.0, this.project.getData().getAtoms().get(0).getQ(), 1.0e-12);

        FX.run(() -> combo.setValue("OPLS-AA"));
        text = answerAlert();
        FX.run(apply::fire);
        // OPLS-AA cannot be assigned to these atoms, so apply refuses and the alert ends with that
        // reason.
        assertTrue(text.toString().endsWith("Cannot assign OPLS-AA to all atoms."), text.toString());
    }

    @Test
    void chargeToggleRestoresChargesSavedWhenSwitchedOff() throws Exception {
        this.newProject();
        Scene scene = this.open();
        ComboBox<String> combo = node(scene, "forcefieldCombo");
        TableView<ElementAnsatz> table = node(scene, "elementTable");
        ToggleButton toggle = node(scene, "chargeToggle");

        FX.run(() -> {
            // Charges are edited while the toggle is on; switching it off saves them and drops
            // charges from the atom style.
            combo.setValue("Tersoff");
            toggle.setSelected(true);
            table.getItems().get(0).setCharge(0.6);
            table.getItems().get(1).setCharge(-0.2);
            toggle.setSelected(false);
        });
        assertEquals("atom_style atomic", this.line("atom_style"));
        // Switching back on restores the charge style and the charges saved when it was switched
        // off.
        FX.run(() -> toggle.setSelected(true));
        assertEquals("atom_style charge", this.line("atom_style"));
        assertEquals(0.6, table.getItems().get(0).getChargeValue(), 1.0e-12);
        assertEquals(-0.2, table.getItems().get(1).getChargeValue(), 1.0e-12);
    }

    @Test
    void eamAlloyPairCoeffMapsElementsByType() throws Exception {
        this.newProject();
        // The potential file is put in the project directory before the editor opens.
        Files.writeString(new File(this.project.getDirectory(), "Ni_Cu.eam.alloy").toPath(), "potential\n");
        this.project.getInput().addCommand("pair_style eam/alloy");
        // The existing pair_coeff names elements Xx Yy; choosing EAM rewrites them from the
        // project's types, Ni then Cu.
        this.project.getInput().addCommand("pair_coeff * * Ni_Cu.eam.alloy Xx Yy");
        Scene scene = this.open();
        ComboBox<String> combo = node(scene, "forcefieldCombo");

        FX.run(() -> combo.setValue("EAM / MEAM"));
        assertEquals("pair_style eam/alloy", this.line("pair_style"));
        assertEquals("pair_coeff * * Ni_Cu.eam.alloy Ni Cu", this.line("pair_coeff"));
        assertEquals(false, ((Button) node(scene, "eamFileButton")).isDisable());
        // the chosen file's name is shown as it is, underscore included
        Button eam = node(scene, "eamButton");
        assertEquals("Ni_Cu.eam.alloy", FX.call(() -> {
            // Laid out first, so the button's text node exists and holds the text as shown.
            eam.layout();
            return ((Text) eam.lookup(".text")).getText();
        }));
    }

    @Test
    void gnnpImportedModelPathRoundTripsThroughAdapter() throws Exception {
        // The model is put straight into the additional Orb directory, where an import would leave
        // it.
        File model = new File(OrbModelType.getAdditionalDirectory(), "mine.ckpt");
        Files.writeString(model.toPath(), "model\n");
        this.newProject();
        Scene scene = this.open();
        ComboBox<String> combo = node(scene, "forcefieldCombo");
        ComboBox<String> models = node(scene, "gnnpModelCombo");
        ToggleButton gpu = node(scene, "gnnpGpuToggle");

        FX.run(() -> {
            combo.setValue("Orb");
            // mine.ckpt can be picked because it lies in that directory.
            models.setValue("mine.ckpt");
            gpu.setSelected(true);
        });
        LMInput input = this.project.getInput();
        assertEquals("pair_style gnnp/gpu", this.line("pair_style"));
        LMCommand pairCoeff = input.getCommand("pair_coeff");
        // The model is written as orb path with its absolute file, then the element names in type
        // order.
        assertArrayEquals(new String[] { "*", "*", "orb", "path", model.getAbsolutePath(), "Ni", "Cu" },
                pairCoeff.getValues());
        // OrbAdapter maps that path back to the model name.
        assertEquals("mine.ckpt", new OrbAdapter().getModelName(new LMCommand(pairCoeff.toString())));

        // a second editor of the project reads the model back from the input
        this.close();
        assertEquals("mine.ckpt", ((ComboBox<?>) node(this.open(), "gnnpModelCombo")).getValue());
    }
}
