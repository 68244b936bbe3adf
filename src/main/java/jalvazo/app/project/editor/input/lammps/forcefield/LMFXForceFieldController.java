/*
 * A JavaFX controller for the force-field page of a LAMMPS input editor. Picking a type in the
 * combo box rewrites the input's units, atom_style and pair_style commands, stores the type, atom
 * style and pair-coefficient flag in the shared data, and clears charges, Lennard-Jones parameters
 * and bond, angle, dihedral and improper lists as each type requires. Per-family setupper objects,
 * built in initialize after FXML injection, own the widgets for their potential files or models
 * and rewrite the pair style when their type is picked. Listeners on the input and data keep the
 * combo and charge toggle in step with outside changes, with the busyForcefield and busyInput
 * flags stopping each programmatic update from triggering another rewrite. The Apply button copies
 * per-type charges onto atoms and shifts them to a zero total, running a force-field resolver
 * first for FORCE_FIELD_TYPE_OPLSAA.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.fileview.NLFXFileViewDialog;
import jalvazo.app.project.editor.input.lammps.ElementAnsatz;
import jalvazo.app.project.editor.input.lammps.ElementAnsatzBinder;
import jalvazo.app.project.editor.input.lammps.LMFXInputController;
import jalvazo.app.project.editor.input.lammps.UnitsChangedAction;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Cell;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.ui.ToggleGraphics;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.data.AtomStyle;
import jalvazo.input.lammps.data.LMAngle;
import jalvazo.input.lammps.data.LMAngleType;
import jalvazo.input.lammps.data.LMAtom;
import jalvazo.input.lammps.data.LMAtomType;
import jalvazo.input.lammps.data.LMAtomTypesEvent;
import jalvazo.input.lammps.data.LMBond;
import jalvazo.input.lammps.data.LMBondType;
import jalvazo.input.lammps.data.LMDihedral;
import jalvazo.input.lammps.data.LMDihedralType;
import jalvazo.input.lammps.data.LMImproper;
import jalvazo.input.lammps.data.LMImproperType;
import jalvazo.input.lammps.forcefield.FFResolver;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;

/**
 * Relies on the parent for the input, data and mainController fields and for notifyUnitsChanged.
 * It fills its FXML-injected widgets in initialize, while the listeners on the input and data are
 * registered earlier, in the constructor.
 */
public final class LMFXForceFieldController extends LMFXInputController {

    /**
     * Fallback for any stored force field that is null, empty or not a combo item. It marks the
     * combo with ERROR_STYLE, selects the conventional tab, and makes updateInputByForceFieldCombo
     * return right after storing the value, so no command is rewritten.
     */
    private static final String FORCE_FIELD_TYPE_UNKNOWN = "unknown";
    private static final String FORCE_FIELD_TYPE_LJ = "Lennard-Jones";
    private static final String FORCE_FIELD_TYPE_CHARGE_LJ = "Charge & Lennard-Jones";
    private static final String FORCE_FIELD_TYPE_OPLSAA = "OPLS-AA";
    private static final String FORCE_FIELD_TYPE_REAX = "ReaxFF";
    private static final String FORCE_FIELD_TYPE_TERSOFF = "Tersoff";
    private static final String FORCE_FIELD_TYPE_EAM = "EAM / MEAM";
    private static final String FORCE_FIELD_TYPE_NEURAL = "NeuralMD";
    private static final String FORCE_FIELD_TYPE_NEURAL_CHARGE = "NeuralMD (with Charge)";
    /**
     * Not in FORCE_FIELD_TYPES, so it can never be picked. When the data holds this value, both
     * the combo setup and the force-field listener map it onto FORCE_FIELD_TYPE_FAIRCHEM.
     */
    private static final String FORCE_FIELD_TYPE_OPEN_CATALYST = "Open Catalyst 2020";
    /**
     * Like FORCE_FIELD_TYPE_OPEN_CATALYST, this is only an alias read back from the data, and it
     * is mapped onto FORCE_FIELD_TYPE_MATGL before the combo value is set.
     */
    private static final String FORCE_FIELD_TYPE_M3GNET = "M3GNet";
    private static final String FORCE_FIELD_TYPE_MATGL = "MatGL";
    private static final String FORCE_FIELD_TYPE_CHGNET = "CHGNet";
    private static final String FORCE_FIELD_TYPE_MACE = "MACE";
    private static final String FORCE_FIELD_TYPE_MACEOFF = "MACE-OFF";
    private static final String FORCE_FIELD_TYPE_ORB = "Orb";
    private static final String FORCE_FIELD_TYPE_MATTERSIM = "MatterSim";
    private static final String FORCE_FIELD_TYPE_FAIRCHEM = "FAIR-Chem";
    private static final String FORCE_FIELD_TYPE_SEVENNET = "SevenNet";
    /**
     * Combo items, in display order. The same strings are passed to data.setForceField and
     * compared against data.getForceField, so editing one changes what is stored and what older
     * stored values match.
     */
    private static final String[] FORCE_FIELD_TYPES = {
        FORCE_FIELD_TYPE_UNKNOWN,
        FORCE_FIELD_TYPE_LJ,
        FORCE_FIELD_TYPE_CHARGE_LJ,
        FORCE_FIELD_TYPE_OPLSAA,
        FORCE_FIELD_TYPE_REAX,
        FORCE_FIELD_TYPE_TERSOFF,
        FORCE_FIELD_TYPE_EAM,
        FORCE_FIELD_TYPE_NEURAL,
        FORCE_FIELD_TYPE_NEURAL_CHARGE,
        FORCE_FIELD_TYPE_MATGL,
        FORCE_FIELD_TYPE_CHGNET,
        FORCE_FIELD_TYPE_MACE,
        FORCE_FIELD_TYPE_MACEOFF,
        FORCE_FIELD_TYPE_ORB,
        FORCE_FIELD_TYPE_MATTERSIM,
        FORCE_FIELD_TYPE_FAIRCHEM,
        FORCE_FIELD_TYPE_SEVENNET,
    };

    /**
     * Red base colour for the two error states: an unknown force field in the combo, and an
     * enabled Apply button whose resolution has not run since the last change.
     */
    private static final String ERROR_STYLE = "-fx-base: red";

    /**
     * The check graphic on the Apply button uses this size and class in both states, and
     * BUTTON_GRAPHIC_ERROR_STYLE whitens it only when the button also carries ERROR_STYLE.
     */
    private static final double BUTTON_GRAPHIC_SIZE = 15.0;
    private static final String BUTTON_GRAPHIC_ERROR_STYLE = "-fx-fill: white";
    private static final String BUTTON_GRAPHIC_CLASS = "simple-operation-button";

    /**
     * Size and class of the file icon that lookfeelFileButton puts on each open-file button.
     */
    private static final double FILE_GRAPHIC_SIZE = 18.0;
    private static final String FILE_GRAPHIC_CLASS = "picheavy-button";

    /**
     * Transparent base for the charge toggle, so only the yes/no graphic from ToggleGraphics
     * shows; the two class names pick that graphic's look for the selected and unselected states.
     */
    private static final String TOGGLE_STYLE = "-fx-base: transparent";
    private static final String TOGGLE_STYLE_YES = "toggle-graphic-on";
    private static final String TOGGLE_STYLE_NO = "toggle-graphic-off";
    private static final double TOGGLE_WIDTH = 200.0;
    private static final double TOGGLE_HEIGHT = 24.0;

    private static final double HELP_GRAPHIC_SIZE = 20.0;
    private static final String HELP_GRAPHIC_CLASS = "help-button";

    private static final String MENU_CLASS = "labeled-menu";

    /**
     * A summed atom charge whose magnitude is at or below this counts as zero in resolveCharge. A
     * total of 1.0e-13 is reported as zero and left unshifted, while 1.0e-11 is spread back over
     * the atoms.
     */
    private static final double TOT_CHARGE_THR = 1.0e-12;

    /**
     * Required by the constructor and used only to build the FFResolver in resolveOPLSAA.
     */
    private Cell cell;

    /**
     * True while the commands-refreshed listener resets the charge toggle, so the toggle's own
     * listener skips rewriting the input for a change that did not come from the user.
     */
    private boolean busyInput;
    /**
     * Set around each programmatic force-field write, in both directions. While it is true, the
     * data listener ignores force-field changes and updateInputByForceFieldCombo ignores combo
     * actions, which stops the combo and the data from feeding each other.
     */
    private boolean busyForcefield;
    /**
     * True only after the Apply button has resolved charges successfully. Any combo change or
     * atom-type event resets it, which turns the button red again while it is enabled.
     */
    private boolean latestForcefield;
    /**
     * Per-row charges saved from the element table when the charge toggle is switched off. The
     * toggle listener reapplies them when charges come back on, and a commands refresh clears
     * them.
     */
    private double[] elementCharges;

    @FXML
    private ComboBox<String> forcefieldCombo;

    @FXML
    private Label forcefieldLabel;

    @FXML
    private Button forcefieldButton;

    @FXML
    private Tab conventionalTab;

    @FXML
    private Tab manyBodyTab;

    @FXML
    private Tab neuralNetworkTab;

    @FXML
    private Tab scalableNNTab;

    @FXML
    private Label reaxPotLabel;

    @FXML
    private Button reaxPotButton;

    @FXML
    private Button reaxPotFileButton;

    @FXML
    private Label reaxCtrLabel;

    @FXML
    private ComboBox<String> reaxCtrCombo;

    @FXML
    private Button reaxCtrFileButton;

    @FXML
    private Label reaxLgvdwLabel;

    @FXML
    private ToggleButton reaxLgvdwToggle;

    /**
     * Each setupper stays null if mainController, input or any widget it needs is missing. Every
     * use of a setupper therefore checks for null, and that family's controls are left unwired.
     */
    private ReaxSetupper reaxSetupper;

    @FXML
    private Label tersoffLabel;

    @FXML
    private Button tersoffButton;

    @FXML
    private Button tersoffFileButton;

    private TersoffSetupper tersoffSetupper;

    @FXML
    private Label eamLabel;

    @FXML
    private Button eamButton;

    @FXML
    private Button eamFileButton;

    private EAMSetupper eamSetupper;

    @FXML
    private Label neuralMdLabel;

    @FXML
    private Button neuralMdButton;

    @FXML
    private Button neuralMdFileButton;

    @FXML
    private Label nmdEatomLabel;

    @FXML
    private ToggleButton nmdEatomToggle;

    /**
     * Built with the initial charge mode taken from the combo. updateInputByForceFieldCombo
     * switches that mode again before each pair-style rewrite.
     */
    private NeuralMDSetupper neuralMdSetupper;

    @FXML
    private Label gnnpModelLabel;

    @FXML
    private ComboBox<String> gnnpModelCombo;

    @FXML
    private Button gnnpInfoButton;

    @FXML
    private Label gnnpDftd3Label;

    @FXML
    private ToggleButton gnnpDftd3Toggle;

    @FXML
    private Label gnnpGpuLabel;

    @FXML
    private ToggleButton gnnpGpuToggle;

    @FXML
    private Button gnnpPythonButton;

    /**
     * Receives a factory in initialize that maps each graph-network type string to its adapter.
     * Both the combo action and the data listener call setAdapter with the current type.
     */
    private GNNPSetupper gnnpSetupper;

    @FXML
    private Label sevenLabel;

    @FXML
    private ComboBox<String> sevenCombo;

    @FXML
    private Button sevenInfoButton;

    @FXML
    private Label sevenMpiLabel;

    @FXML
    private ToggleButton sevenMpiToggle;

    @FXML
    private TextArea sevenArea;

    private SevenNetSetupper sevenNetSetupper;

    /**
     * Null when the table or data is missing. In that case setupElementTable shows only the
     * placeholder and the context menu.
     */
    private ElementAnsatzBinder elementBinder;

    @FXML
    private TableView<ElementAnsatz> elementTable;

    @FXML
    private TableColumn<ElementAnsatz, Integer> indexColumn;

    @FXML
    private TableColumn<ElementAnsatz, String> nameColumn;

    @FXML
    private TableColumn<ElementAnsatz, String> chargeColumn;

    @FXML
    private TableColumn<ElementAnsatz, String> ljepsColumn;

    @FXML
    private TableColumn<ElementAnsatz, String> ljsigColumn;

    /**
     * Selected means the user wants charges on top of a force field that does not imply them. It
     * decides between the charge and atomic atom styles in the branches that honour it.
     */
    @FXML
    private ToggleButton chargeToggle;

    @FXML
    private Button chargeButton;

    /**
     * Throws when cell is null, because resolveOPLSAA needs it. The listeners on input and data
     * are attached here, before FXML injection, so they can run before initialize has filled the
     * widgets.
     */
    public LMFXForceFieldController(NLFXMainController mainController, LMInput input, Cell cell,
            UnitsChangedAction unitsChangedAction) {
        super(mainController, input, unitsChangedAction);

        if (cell == null) {
            throw new IllegalArgumentException("cell is null");
        }
        this.cell = cell;

        this.busyInput = false;
        this.busyForcefield = false;
        this.latestForcefield = false;
        this.elementCharges = null;

        this.reaxSetupper = null;
        this.tersoffSetupper = null;
        this.eamSetupper = null;
        this.neuralMdSetupper = null;
        this.gnnpSetupper = null;
        this.sevenNetSetupper = null;
        this.elementBinder = null;

        // Registered after every field is set, so a listener that fires straight away sees the
        // flags in their cleared state.
        this.setupLMInput();
    }

    /**
     * Wires two directions of outside change. A command refresh re-derives the charge toggle, and
     * data events re-derive the combo value or mark the Apply button stale. Both listeners are
     * skipped when input or data is null.
     */
    private void setupLMInput() {
        if (this.input != null) {
            // The saved element charges are dropped here, so a restore by the toggle can only use
            // charges saved after the last refresh.
            this.input.addOnCommandsRefreshed(lmInput -> {
                this.elementCharges = null;
                this.busyInput = true;
                this.updateSelectedOfChargeToggle();
                this.busyInput = false;
            });
        }

        if (this.data != null) {
            // Mirrors a force-field change made elsewhere into the combo. It returns at once while
            // busyForcefield shows that this controller caused the change.
            this.data.addOnForceFieldChanged(() -> {
                if (this.busyForcefield) {
                    return;
                }

                String forceField = this.data == null ? null : this.data.getForceField();

                // Maps the two retired aliases first, so that a stored value of
                // FORCE_FIELD_TYPE_M3GNET shows as FORCE_FIELD_TYPE_MATGL rather than falling back
                // to unknown.
                if (FORCE_FIELD_TYPE_OPEN_CATALYST.equals(forceField)) {
                    forceField = FORCE_FIELD_TYPE_FAIRCHEM;
                } else if (FORCE_FIELD_TYPE_M3GNET.equals(forceField)) {
                    forceField = FORCE_FIELD_TYPE_MATGL;
                }

                if (forceField == null || forceField.isEmpty() || !this.forcefieldCombo.getItems().contains(forceField)) {
                    forceField = FORCE_FIELD_TYPE_UNKNOWN;
                }

                // Setting a combo value fires its action. With the flag raised,
                // updateInputByForceFieldCombo returns without rewriting any command, but the
                // action still refreshes the tab, enableness and Apply-button status.
                this.busyForcefield = true;
                this.forcefieldCombo.setValue(forceField);
                this.busyForcefield = false;

                // Keeps the graph-network adapter in line with the new type, passing false where
                // the combo's own action passes true.
                if (this.gnnpSetupper != null) {
                    this.gnnpSetupper.setAdapter(forceField, false);
                }
            });

            // Any atom-type change makes earlier charge resolution stale, so the Apply button goes
            // back to its error look while it is enabled.
            this.data.addOnAtomTypesChanged(event -> {
                this.latestForcefield = false;
                this.updateStatusOfForceFieldButton();

                // Only MODIFIED events reload the input. The REFRESHED event that resetAtomicData
                // fires does not, and updateInputByForceFieldCombo reloads on its own after its
                // rewrite.
                if (event != null && event.getEventType() == LMAtomTypesEvent.EventType.MODIFIED) {
                    if (this.input != null) {
                        this.input.reload();
                    }
                }
            });
        }
    }

    /**
     * Order matters here. The combo is filled first because the neural setupper reads its value
     * and the graph-network setupper gets the initial type. File buttons come after the setuppers
     * whose buttons they watch, the binder before the table that binds it, and enableness last,
     * once every widget is wired.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Returns the force field after alias mapping and the unknown fallback, or null when the
        // combo is missing.
        String initialForceField = this.setupForceFieldCombo();
        this.setupForceFieldButton();

        if (this.mainController != null && this.input != null
                && this.reaxPotButton != null && this.reaxCtrCombo != null && this.reaxLgvdwToggle != null) {
            this.reaxSetupper = new ReaxSetupper(this.mainController, this.input,
                    this.reaxPotButton, this.reaxCtrCombo, this.reaxLgvdwToggle);
        }
        if (this.reaxSetupper != null) {
            this.reaxSetupper.setup();
        }

        if (this.mainController != null && this.input != null && this.tersoffButton != null) {
            this.tersoffSetupper = new TersoffSetupper(this.mainController, this.input, this.tersoffButton);
        }
        if (this.tersoffSetupper != null) {
            this.tersoffSetupper.setup();
        }

        if (this.mainController != null && this.input != null && this.eamButton != null) {
            this.eamSetupper = new EAMSetupper(this.mainController, this.input, this.eamButton);
        }
        if (this.eamSetupper != null) {
            this.eamSetupper.setup();
        }

        if (this.mainController != null && this.input != null
                && this.neuralMdButton != null && this.nmdEatomToggle != null) {
            this.neuralMdSetupper = new NeuralMDSetupper(this.mainController, this.input,
                    this.neuralMdButton, this.nmdEatomToggle);

            // Picks the charge mode from the combo value set just above.
            // FORCE_FIELD_TYPE_NEURAL_CHARGE selects it, and every other value, including null,
            // does not.
            String forceField = this.forcefieldCombo == null ? null : this.forcefieldCombo.getValue();
            if (forceField != null && FORCE_FIELD_TYPE_NEURAL_CHARGE.equals(forceField)) {
                this.neuralMdSetupper.setWithCharge(true);
            } else {
                this.neuralMdSetupper.setWithCharge(false);
            }
        }
        if (this.neuralMdSetupper != null) {
            this.neuralMdSetupper.setup();
        }

        if (this.mainController != null && this.input != null
                && this.gnnpModelCombo != null && this.gnnpDftd3Toggle != null && this.gnnpGpuToggle != null
                && this.gnnpInfoButton != null) {
            this.gnnpSetupper = new GNNPSetupper(this.mainController, this.input,
                    this.gnnpModelCombo, this.gnnpDftd3Toggle, this.gnnpGpuToggle,
                    this.gnnpInfoButton, this.gnnpPythonButton);
        }
        if (this.gnnpSetupper != null) {
            // The factory returns null for every type outside the seven graph-network types. That
            // includes FORCE_FIELD_TYPE_SEVENNET, which has its own setupper.
            this.gnnpSetupper.setAdapterFactory(forceField -> {
                if (FORCE_FIELD_TYPE_MATGL.equals(forceField)) {
                    return new MatGLAdapter();
                } else if (FORCE_FIELD_TYPE_CHGNET.equals(forceField)) {
                    return new CHGNetAdapter();
                } else if (FORCE_FIELD_TYPE_MACE.equals(forceField)) {
                    return new MACEAdapter();
                } else if (FORCE_FIELD_TYPE_MACEOFF.equals(forceField)) {
                    return new MACEOFFAdapter();
                } else if (FORCE_FIELD_TYPE_ORB.equals(forceField)) {
                    return new OrbAdapter();
                } else if (FORCE_FIELD_TYPE_MATTERSIM.equals(forceField)) {
                    return new MatterSimAdapter();
                } else if (FORCE_FIELD_TYPE_FAIRCHEM.equals(forceField)) {
                    return new FAIRChemAdapter();
                } else {
                    return null;
                }
            });
            // Passing true here matches the combo's own action; only the data listener passes
            // false.
            this.gnnpSetupper.setAdapter(initialForceField, true);
            this.gnnpSetupper.setup();
        }

        if (this.mainController != null && this.input != null
                && this.sevenCombo != null && this.sevenMpiToggle != null && this.sevenInfoButton != null) {
            this.sevenNetSetupper = new SevenNetSetupper(this.mainController, this.input,
                    this.sevenCombo, this.sevenMpiToggle, this.sevenInfoButton, this.sevenArea);
        }
        if (this.sevenNetSetupper != null) {
            this.sevenNetSetupper.setup();
        }

        // Each file button is wired only when both it and its source widget exist. Their text
        // listeners then keep the file buttons' enableness current.
        this.setupFileButtons();

        this.initializeElementBinder();

        this.setupIndexColumn();
        this.setupNameColumn();
        this.setupChargeColumn();
        this.setupLjepsColumn();
        this.setupLjsigColumn();

        this.setupElementTable();

        this.setupChargeToggle();
        this.setupChargeButton();

        // Applies the initial enableness. Without this call, every control would stay enabled
        // until the first combo or file change.
        this.updateEnablenessOfAllItems();
    }

    /**
     * Enables the controls of the chosen family only, decides whether Apply is offered, and shows
     * the charge and Lennard-Jones columns. The decision reads the combo value together with the
     * current atom_style and pair_style values, and leaves everything as it is when the combo is
     * empty.
     */
    private void updateEnablenessOfAllItems() {
        String forcefieldType = this.forcefieldCombo == null ? null : this.forcefieldCombo.getValue();
        if (forcefieldType == null || forcefieldType.isEmpty()) {
            return;
        }

        LMCommand cmdAtomStyle = this.input == null ? null : this.input.getCommand("atom_style");
        String atomStyle = cmdAtomStyle == null ? null : cmdAtomStyle.getValue();

        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String pairStyle = cmdPairStyle == null ? null : cmdPairStyle.getValue();

        boolean hasReax = false;
        // Each family follows the same pattern. Its labels and inputs are disabled unless the type
        // matches, and its open-file button is enabled only when the named file also exists in the
        // input directory.
        if (FORCE_FIELD_TYPE_REAX.equals(forcefieldType)) {
            hasReax = true;
        }
        if (this.reaxPotLabel != null) {
            this.reaxPotLabel.setDisable(!hasReax);
        }
        if (this.reaxPotButton != null) {
            this.reaxPotButton.setDisable(!hasReax);
        }
        if (this.reaxPotFileButton != null) {
            String text = null;
            if (hasReax) {
                text = this.reaxPotButton == null ? null : this.reaxPotButton.getText();
            }
            // toFile(null) is null, so a non-matching type keeps the file button disabled even
            // when the potential button still shows a name.
            this.reaxPotFileButton.setDisable(!hasReax || this.toFile(text) == null);
        }
        if (this.reaxCtrLabel != null) {
            this.reaxCtrLabel.setDisable(!hasReax);
        }
        if (this.reaxCtrCombo != null) {
            this.reaxCtrCombo.setDisable(!hasReax);
        }
        if (this.reaxCtrFileButton != null) {
            String text = null;
            if (hasReax) {
                text = this.reaxCtrCombo == null ? null : this.reaxCtrCombo.getValue();
            }
            this.reaxCtrFileButton.setDisable(!hasReax || this.toFile(text) == null);
        }
        if (this.reaxLgvdwLabel != null) {
            this.reaxLgvdwLabel.setDisable(!hasReax);
        }
        if (this.reaxLgvdwToggle != null) {
            this.reaxLgvdwToggle.setDisable(!hasReax);
        }

        boolean hasTersoff = false;
        if (FORCE_FIELD_TYPE_TERSOFF.equals(forcefieldType)) {
            hasTersoff = true;
        }
        if (this.tersoffLabel != null) {
            this.tersoffLabel.setDisable(!hasTersoff);
        }
        if (this.tersoffButton != null) {
            this.tersoffButton.setDisable(!hasTersoff);
        }
        if (this.tersoffFileButton != null) {
            String text = null;
            if (hasTersoff) {
                text = this.tersoffButton == null ? null : this.tersoffButton.getText();
            }
            this.tersoffFileButton.setDisable(!hasTersoff || this.toFile(text) == null);
        }

        boolean hasEAM = false;
        if (FORCE_FIELD_TYPE_EAM.equals(forcefieldType)) {
            hasEAM = true;
        }
        if (this.eamLabel != null) {
            this.eamLabel.setDisable(!hasEAM);
        }
        if (this.eamButton != null) {
            this.eamButton.setDisable(!hasEAM);
        }
        if (this.eamFileButton != null) {
            String text = null;
            if (hasEAM) {
                text = this.eamButton == null ? null : this.eamButton.getText();
            }
            this.eamFileButton.setDisable(!hasEAM || this.toFile(text) == null);
        }

        boolean hasNeuralMD = false;
        if (FORCE_FIELD_TYPE_NEURAL.equals(forcefieldType) || FORCE_FIELD_TYPE_NEURAL_CHARGE.equals(forcefieldType)) {
            hasNeuralMD = true;
        }
        if (this.neuralMdLabel != null) {
            this.neuralMdLabel.setDisable(!hasNeuralMD);
        }
        if (this.neuralMdButton != null) {
            this.neuralMdButton.setDisable(!hasNeuralMD);
        }
        if (this.neuralMdFileButton != null) {
            String text = null;
            if (hasNeuralMD) {
                text = this.neuralMdButton == null ? null : this.neuralMdButton.getText();
            }
            this.neuralMdFileButton.setDisable(!hasNeuralMD || this.toFile(text) == null);
        }
        if (this.nmdEatomLabel != null) {
            this.nmdEatomLabel.setDisable(!hasNeuralMD);
        }
        if (this.nmdEatomToggle != null) {
            this.nmdEatomToggle.setDisable(!hasNeuralMD);
        }

        // Every graph-network type enables the model, GPU, info and Python controls. The
        // dispersion toggle stays disabled for FORCE_FIELD_TYPE_MACEOFF and FORCE_FIELD_TYPE_ORB.
        boolean hasGNN = false;
        boolean hasD3ForGNN = false;
        if (FORCE_FIELD_TYPE_MATGL.equals(forcefieldType)) {
            hasGNN = true;
            hasD3ForGNN = true;
        } else if (FORCE_FIELD_TYPE_CHGNET.equals(forcefieldType)) {
            hasGNN = true;
            hasD3ForGNN = true;
        } else if (FORCE_FIELD_TYPE_MACE.equals(forcefieldType)) {
            hasGNN = true;
            hasD3ForGNN = true;
        } else if (FORCE_FIELD_TYPE_MACEOFF.equals(forcefieldType)) {
            hasGNN = true;
            hasD3ForGNN = false;
        } else if (FORCE_FIELD_TYPE_ORB.equals(forcefieldType)) {
            hasGNN = true;
            hasD3ForGNN = false;
        } else if (FORCE_FIELD_TYPE_MATTERSIM.equals(forcefieldType)) {
            hasGNN = true;
            hasD3ForGNN = true;
        } else if (FORCE_FIELD_TYPE_FAIRCHEM.equals(forcefieldType)) {
            hasGNN = true;
            hasD3ForGNN = true;
        }
        if (this.gnnpModelLabel != null) {
            this.gnnpModelLabel.setDisable(!hasGNN);
        }
        if (this.gnnpModelCombo != null) {
            this.gnnpModelCombo.setDisable(!hasGNN);
        }
        if (this.gnnpDftd3Label != null) {
            this.gnnpDftd3Label.setDisable(!hasD3ForGNN);
        }
        if (this.gnnpDftd3Toggle != null) {
            this.gnnpDftd3Toggle.setDisable(!hasD3ForGNN);
        }
        if (this.gnnpGpuLabel != null) {
            this.gnnpGpuLabel.setDisable(!hasGNN);
        }
        if (this.gnnpGpuToggle != null) {
            this.gnnpGpuToggle.setDisable(!hasGNN);
        }
        if (this.gnnpInfoButton != null) {
            this.gnnpInfoButton.setDisable(!hasGNN);
        }
        if (this.gnnpPythonButton != null) {
            this.gnnpPythonButton.setDisable(!hasGNN);
        }

        boolean hasSevenNet = false;
        if (FORCE_FIELD_TYPE_SEVENNET.equals(forcefieldType)) {
            hasSevenNet = true;
        }
        if (this.sevenLabel != null) {
            this.sevenLabel.setDisable(!hasSevenNet);
        }
        if (this.sevenCombo != null) {
            this.sevenCombo.setDisable(!hasSevenNet);
        }
        if (this.sevenMpiLabel != null) {
            this.sevenMpiLabel.setDisable(!hasSevenNet);
        }
        if (this.sevenMpiToggle != null) {
            this.sevenMpiToggle.setDisable(!hasSevenNet);
        }

        // Apply is offered for the two fixed-charge types, never for
        // FORCE_FIELD_TYPE_NEURAL_CHARGE, and otherwise whenever the pair style contains coul/.
        // For example, a Lennard-Jones type with pair_style lj/cut/coul/long enables Apply.
        boolean hasToResolve = false;
        if (FORCE_FIELD_TYPE_CHARGE_LJ.equals(forcefieldType) || FORCE_FIELD_TYPE_OPLSAA.equals(forcefieldType)) {
            hasToResolve = true;
        } else if (FORCE_FIELD_TYPE_NEURAL_CHARGE.equals(forcefieldType)) {
            hasToResolve = false;
        } else if (pairStyle != null && pairStyle.indexOf("coul/") > -1) {
            hasToResolve = true;
        }
        if (this.forcefieldLabel != null) {
            this.forcefieldLabel.setDisable(!hasToResolve);
        }
        if (this.forcefieldButton != null) {
            this.forcefieldButton.setDisable(!hasToResolve);
        }

        // The charge column shows for the fixed-charge types and coul/ pair styles, and also for
        // any other type whose atom_style is charge. FORCE_FIELD_TYPE_REAX and
        // FORCE_FIELD_TYPE_NEURAL_CHARGE hide it even then. A Tersoff setup with the charge toggle
        // on therefore shows the column.
        boolean hasCoul = false;
        if (FORCE_FIELD_TYPE_CHARGE_LJ.equals(forcefieldType) || FORCE_FIELD_TYPE_OPLSAA.equals(forcefieldType)) {
            hasCoul = true;
        } else if (FORCE_FIELD_TYPE_REAX.equals(forcefieldType) || FORCE_FIELD_TYPE_NEURAL_CHARGE.equals(forcefieldType)) {
            hasCoul = false;
        } else if (pairStyle != null && pairStyle.indexOf("coul/") > -1) {
            hasCoul = true;
        } else if (atomStyle != null && atomStyle.equals("charge")) {
            hasCoul = true;
        }
        if (this.chargeColumn != null) {
            this.chargeColumn.setVisible(hasCoul);
        }

        // The epsilon and sigma columns show for the three Lennard-Jones types, or for any pair
        // style starting with lj/.
        boolean hasLJ = false;
        if (FORCE_FIELD_TYPE_LJ.equals(forcefieldType)
                || FORCE_FIELD_TYPE_CHARGE_LJ.equals(forcefieldType)
                || FORCE_FIELD_TYPE_OPLSAA.equals(forcefieldType)) {
            hasLJ = true;
        } else if (pairStyle != null && pairStyle.startsWith("lj/")) {
            hasLJ = true;
        }
        if (this.ljepsColumn != null) {
            this.ljepsColumn.setVisible(hasLJ);
        }
        if (this.ljsigColumn != null) {
            this.ljsigColumn.setVisible(hasLJ);
        }
    }

    /**
     * Fills the combo, shows the stored force field without rewriting the input, and installs the
     * action that rewrites the input on user choice. The combo value is set before the action is
     * attached, so loading the page does not run updateInputByForceFieldCombo.
     */
    private String setupForceFieldCombo() {
        if (this.forcefieldCombo == null) {
            return null;
        }

        // Cleared first, so a second call does not duplicate the items.
        this.forcefieldCombo.getItems().clear();
        this.forcefieldCombo.getItems().addAll(FORCE_FIELD_TYPES);

        String forceField = this.data == null ? null : this.data.getForceField();

        if (FORCE_FIELD_TYPE_OPEN_CATALYST.equals(forceField)) {
            forceField = FORCE_FIELD_TYPE_FAIRCHEM;
        } else if (FORCE_FIELD_TYPE_M3GNET.equals(forceField)) {
            forceField = FORCE_FIELD_TYPE_MATGL;
        }

        // The contains check runs after the items are added, so any stored string outside
        // FORCE_FIELD_TYPES shows as unknown.
        if (forceField == null || forceField.isEmpty() || !this.forcefieldCombo.getItems().contains(forceField)) {
            forceField = FORCE_FIELD_TYPE_UNKNOWN;
        }

        this.forcefieldCombo.setValue(forceField);

        // Sets the error colour and selects the matching tab for the loaded value.
        this.updateStatusOfForceFieldCombo();

        // The rewrite runs first, so the tab, enableness and Apply status are all computed from
        // the rewritten commands. Marking latestForcefield false forces a new Apply.
        this.forcefieldCombo.setOnAction(event -> {
            this.updateInputByForceFieldCombo();
            this.updateStatusOfForceFieldCombo();

            this.latestForcefield = false;
            this.updateEnablenessOfAllItems();
            this.updateStatusOfForceFieldButton();
        });

        return forceField;
    }

    /**
     * Rewrites the input for the combo's type. It stores the type in the data, replaces units and
     * atom_style, has the pair style set either here or by the family's setupper, resets atomic
     * data as the type requires, removes stale charge-equilibration fixes, reloads the input, and
     * reports a units change. It does nothing while busyForcefield is set or the combo is empty.
     */
    private void updateInputByForceFieldCombo() {
        if (this.forcefieldCombo == null) {
            return;
        }
        if (this.busyForcefield) {
            return;
        }

        String forceField = this.forcefieldCombo.getValue();
        if (forceField == null || forceField.isEmpty()) {
            return;
        }

        // The old units are read before any rewrite, so notifyUnitsChanged receives the value that
        // was replaced. Switching from real to a metal type reports real.
        boolean hasUnitsChanged = false;
        String initUnits = null;
        LMCommand commandUnits = this.input.getCommand("units");
        if (commandUnits != null) {
            initUnits = commandUnits.getValue();
        }

        // Only the branches that build atom_style from this flag use it. The Lennard-Jones,
        // fixed-charge, FORCE_FIELD_TYPE_REAX and FORCE_FIELD_TYPE_NEURAL_CHARGE branches ignore
        // it.
        boolean usingCharge = false;
        if (this.chargeToggle != null && this.chargeToggle.isSelected()) {
            usingCharge = true;
        }

        // Raising busyForcefield makes the data listener ignore this write, so the combo is not
        // reset from the data mid-rewrite.
        if (this.data != null) {
            this.busyForcefield = true;
            this.data.setForceField(forceField);
            this.busyForcefield = false;
        }

        // Returns before the fix cleanup, reload and units notice, so choosing unknown changes
        // only the stored force field.
        if (FORCE_FIELD_TYPE_UNKNOWN.equals(forceField)) {
            return;

        } else if (FORCE_FIELD_TYPE_LJ.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style atomic");
                LMCommand command = this.input.getCommand("pair_style");
                String value = command == null ? null : command.getValue();
                if (!"lj/cut".equals(value)) {
                    command = new LMCommand("pair_style lj/cut 10.0");
                }
                this.input.removeAllCommands("pair_style");
                this.input.addCommand(command);
                this.input.removeAllCommands("pair_coeff");
            }

            if (this.data != null) {
                this.data.setAtomStyle(AtomStyle.ATOMIC);
                this.data.setPairCoeffs(true);
            }

            this.resetAtomicData(true, false);

        } else if (FORCE_FIELD_TYPE_CHARGE_LJ.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style charge");
                LMCommand command = this.input.getCommand("pair_style");
                String value = command == null ? null : command.getValue();
                if (value == null || !value.startsWith("lj/cut/coul")) {
                    command = new LMCommand("pair_style lj/cut/coul/long 10.0");
                }
                this.input.removeAllCommands("pair_style");
                this.input.addCommand(command);
                this.input.removeAllCommands("pair_coeff");
            }

            if (this.data != null) {
                this.data.setAtomStyle(AtomStyle.CHARGE);
                this.data.setPairCoeffs(true);
            }

            this.resetAtomicData(false, false);

        } else if (FORCE_FIELD_TYPE_OPLSAA.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style full");
                LMCommand command = this.input.getCommand("pair_style");
                String value = command == null ? null : command.getValue();
                if (value == null || !value.startsWith("lj/cut/coul")) {
                    command = new LMCommand("pair_style lj/cut/coul/long 10.0");
                }
                this.input.removeAllCommands("pair_style");
                this.input.addCommand(command);
                this.input.removeAllCommands("pair_coeff");
            }

            if (this.data != null) {
                this.data.setAtomStyle(AtomStyle.FULL);
                this.data.setPairCoeffs(true);
            }

        } else if (FORCE_FIELD_TYPE_REAX.equals(forceField)) {
            if (this.input != null) {
                if (!"real".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units real");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style charge");
                if (this.reaxSetupper != null) {
                    this.reaxSetupper.modifyPairStyle();
                }
            }

            if (this.data != null) {
                this.data.setAtomStyle(AtomStyle.CHARGE);
                this.data.setPairCoeffs(false);
            }

            this.resetAtomicData(true, true);

        } else if (FORCE_FIELD_TYPE_TERSOFF.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style " + (usingCharge ? "charge" : "atomic"));
                if (this.tersoffSetupper != null) {
                    this.tersoffSetupper.modifyPairStyle();
                }
            }

            if (this.data != null) {
                this.data.setAtomStyle(usingCharge ? AtomStyle.CHARGE : AtomStyle.ATOMIC);
                this.data.setPairCoeffs(false);
            }

            this.resetAtomicData(true, true);

        } else if (FORCE_FIELD_TYPE_EAM.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style " + (usingCharge ? "charge" : "atomic"));
                if (this.eamSetupper != null) {
                    this.eamSetupper.modifyPairStyle();
                }
            }

            if (this.data != null) {
                this.data.setAtomStyle(usingCharge ? AtomStyle.CHARGE : AtomStyle.ATOMIC);
                this.data.setPairCoeffs(false);
            }

            this.resetAtomicData(true, true);

        } else if (FORCE_FIELD_TYPE_NEURAL.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style " + (usingCharge ? "charge" : "atomic"));
                if (this.neuralMdSetupper != null) {
                    this.neuralMdSetupper.setWithCharge(false);
                    this.neuralMdSetupper.modifyPairStyle();
                }
            }

            if (this.data != null) {
                this.data.setAtomStyle(usingCharge ? AtomStyle.CHARGE : AtomStyle.ATOMIC);
                this.data.setPairCoeffs(false);
            }

            this.resetAtomicData(true, true);

        } else if (FORCE_FIELD_TYPE_NEURAL_CHARGE.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style charge");
                if (this.neuralMdSetupper != null) {
                    this.neuralMdSetupper.setWithCharge(true);
                    this.neuralMdSetupper.modifyPairStyle();
                }
            }

            if (this.data != null) {
                this.data.setAtomStyle(AtomStyle.CHARGE);
                this.data.setPairCoeffs(false);
            }

            this.resetAtomicData(true, true);

        } else if (FORCE_FIELD_TYPE_MATGL.equals(forceField)
                || FORCE_FIELD_TYPE_CHGNET.equals(forceField)
                || FORCE_FIELD_TYPE_MACE.equals(forceField)
                || FORCE_FIELD_TYPE_MACEOFF.equals(forceField)
                || FORCE_FIELD_TYPE_ORB.equals(forceField)
                || FORCE_FIELD_TYPE_MATTERSIM.equals(forceField)
                || FORCE_FIELD_TYPE_FAIRCHEM.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style " + (usingCharge ? "charge" : "atomic"));
                if (this.gnnpSetupper != null) {
                    this.gnnpSetupper.setAdapter(forceField, true);
                    this.gnnpSetupper.modifyPairStyle();
                }
            }

            if (this.data != null) {
                this.data.setAtomStyle(usingCharge ? AtomStyle.CHARGE : AtomStyle.ATOMIC);
                this.data.setPairCoeffs(false);
            }

            this.resetAtomicData(true, true);

        } else if (FORCE_FIELD_TYPE_SEVENNET.equals(forceField)) {
            if (this.input != null) {
                if (!"metal".equals(initUnits)) {
                    hasUnitsChanged = true;
                }
                this.input.removeAllCommands("units");
                this.input.addCommand("units metal");
                this.input.removeAllCommands("atom_style");
                this.input.addCommand("atom_style " + (usingCharge ? "charge" : "atomic"));
                if (this.sevenNetSetupper != null) {
                    this.sevenNetSetupper.modifyPairStyle();
                }
            }

            if (this.data != null) {
                this.data.setAtomStyle(usingCharge ? AtomStyle.CHARGE : AtomStyle.ATOMIC);
                this.data.setPairCoeffs(false);
            }

            this.resetAtomicData(true, true);
        }

        // without a ReaxFF pair style, drop the ReaxFF charge-equilibration fixes
        LMCommand cmdPairStyle = this.input.getCommand("pair_style");
        // Read after the branch above, so a pair style just written by the ReaxFF setupper keeps
        // its fixes, while any other pair style leads to their removal.
        String valPairStyle = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        if (valPairStyle == null || (!"reax/c".equals(valPairStyle) && !"reaxff".equals(valPairStyle))) {
            if (this.input != null) {
                // Removes fix commands with at least 8 values whose value at index 2 starts with
                // qeq/reax and whose value at index 7 is reax/c or reaxff. For values 1 all
                // qeq/reaxff 1 0.0 10.0 1.0e-6 reaxff, both checks pass and the fix is removed.
                this.input.removeAllCommands(cmd -> {
                    if (cmd == null) {
                        return false;
                    }

                    String key = cmd.getKey();
                    if (!"fix".equals(key)) {
                        return false;
                    }

                    String[] values = cmd.getValues();
                    if (values == null || values.length < 8) {
                        return false;
                    }

                    String strQeq = values[2];
                    if (strQeq == null || (!strQeq.startsWith("qeq/reax") && !strQeq.startsWith("qeq/reaxff"))) {
                        return false;
                    }

                    String strParam = values[7];
                    if (!"reax/c".equals(strParam) && !"reaxff".equals(strParam)) {
                        return false;
                    }

                    return true;
                });
            }
        }

        // One reload after every command edit, so listeners see the final command set rather than
        // each removal and addition.
        if (this.input != null) {
            this.input.reload();
        }

        // Reported last, after the reload, so the notice can work from the rewritten commands.
        if (hasUnitsChanged) {
            this.notifyUnitsChanged(initUnits);
        }
    }

    /**
     * Colours the combo red for unknown and brings forward the tab that holds the chosen family's
     * controls. Unknown and the three Lennard-Jones types share the conventional tab.
     */
    private void updateStatusOfForceFieldCombo() {
        if (this.forcefieldCombo == null) {
            return;
        }

        String forceField = this.forcefieldCombo.getValue();
        if (FORCE_FIELD_TYPE_UNKNOWN.equals(forceField)) {
            this.forcefieldCombo.setStyle(ERROR_STYLE);
        } else {
            this.forcefieldCombo.setStyle(null);
        }

        Tab correspondingTab = null;
        if (FORCE_FIELD_TYPE_UNKNOWN.equals(forceField)
                || FORCE_FIELD_TYPE_LJ.equals(forceField)
                || FORCE_FIELD_TYPE_CHARGE_LJ.equals(forceField)
                || FORCE_FIELD_TYPE_OPLSAA.equals(forceField)) {
            correspondingTab = this.conventionalTab;

        } else if (FORCE_FIELD_TYPE_REAX.equals(forceField)
                || FORCE_FIELD_TYPE_TERSOFF.equals(forceField)
                || FORCE_FIELD_TYPE_EAM.equals(forceField)) {
            correspondingTab = this.manyBodyTab;

        } else if (FORCE_FIELD_TYPE_NEURAL.equals(forceField)
                || FORCE_FIELD_TYPE_NEURAL_CHARGE.equals(forceField)
                || FORCE_FIELD_TYPE_MATGL.equals(forceField)
                || FORCE_FIELD_TYPE_CHGNET.equals(forceField)
                || FORCE_FIELD_TYPE_MACE.equals(forceField)
                || FORCE_FIELD_TYPE_MACEOFF.equals(forceField)
                || FORCE_FIELD_TYPE_ORB.equals(forceField)
                || FORCE_FIELD_TYPE_MATTERSIM.equals(forceField)
                || FORCE_FIELD_TYPE_FAIRCHEM.equals(forceField)) {
            correspondingTab = this.neuralNetworkTab;

        } else if (FORCE_FIELD_TYPE_SEVENNET.equals(forceField)) {
            correspondingTab = this.scalableNNTab;
        }

        // A tab that is not yet inside a pane has no selection model, and then nothing is
        // selected.
        if (correspondingTab != null) {
            TabPane tabPane = correspondingTab.getTabPane();
            SingleSelectionModel<Tab> selectionModel = tabPane == null ? null : tabPane.getSelectionModel();
            if (selectionModel != null) {
                selectionModel.select(correspondingTab);
            }
        }
    }

    /**
     * resetCharge zeroes every atom's q and every type's charge, while resetLJ zeroes every type's
     * epsilon and sigma. The bond, angle, dihedral and improper lists and their type lists are
     * emptied on every call, even when both flags are false.
     */
    private void resetAtomicData(boolean resetCharge, boolean resetLJ) {
        if (this.data == null) {
            return;
        }

        if (resetCharge) {
            List<LMAtom> atoms = this.data.getAtoms();
            if (atoms != null) {
                for (LMAtom atom : atoms) {
                    if (atom == null) {
                        continue;
                    }

                    atom.setQ(0.0);
                }
            }
        }

        if (resetCharge || resetLJ) {
            List<LMAtomType> atomTypes = this.data.getAtomTypes();
            if (atomTypes != null) {
                for (LMAtomType atomType : atomTypes) {
                    if (atomType == null) {
                        continue;
                    }

                    if (resetCharge) {
                        atomType.setCharge(0.0);
                    }

                    if (resetLJ) {
                        atomType.setEpsilon(0.0);
                        atomType.setSigma(0.0);
                    }
                } // end for (atomType)
            } // end if (atomTypes != null)

            // Fired only when type values may have changed. The atom-types listener then marks
            // Apply stale without reloading the input, because REFRESHED is not MODIFIED.
            this.data.atomTypesWereChanged(new LMAtomTypesEvent(LMAtomTypesEvent.EventType.REFRESHED));
        }

        // The lists are cleared in place, so any view holding the same list objects sees them
        // empty.
        List<LMBond> bonds = this.data.getBonds();
        if (bonds != null) {
            bonds.clear();
        }

        List<LMBondType> bondTypes = this.data.getBondTypes();
        if (bondTypes != null) {
            bondTypes.clear();
        }

        List<LMAngle> angles = this.data.getAngles();
        if (angles != null) {
            angles.clear();
        }

        List<LMAngleType> angleTypes = this.data.getAngleTypes();
        if (angleTypes != null) {
            angleTypes.clear();
        }

        List<LMDihedral> dihedrals = this.data.getDihedrals();
        if (dihedrals != null) {
            dihedrals.clear();
        }

        List<LMDihedralType> dihedralTypes = this.data.getDihedralTypes();
        if (dihedralTypes != null) {
            dihedralTypes.clear();
        }

        List<LMImproper> impropers = this.data.getImpropers();
        if (impropers != null) {
            impropers.clear();
        }

        List<LMImproperType> improperTypes = this.data.getImproperTypes();
        if (improperTypes != null) {
            improperTypes.clear();
        }
    }

    /**
     * Labels the button and wires its action, Enter key and status colour. The action resolves
     * charges, and when that succeeds the button turns from red to plain.
     */
    private void setupForceFieldButton() {
        if (this.forcefieldButton == null) {
            return;
        }

        this.forcefieldButton.setText("Apply ");
        this.forcefieldButton.getStyleClass().add(BUTTON_GRAPHIC_CLASS);

        this.updateStatusOfForceFieldButton();

        this.forcefieldButton.setOnAction(event -> {
            String forcefieldType = this.forcefieldCombo == null ? null : this.forcefieldCombo.getValue();
            if (forcefieldType == null || forcefieldType.isEmpty()) {
                return;
            }

            boolean resolved = false;
            // FORCE_FIELD_TYPE_OPLSAA first assigns types through the resolver and then resolves
            // charges. Every other type only copies type charges onto atoms.
            if (FORCE_FIELD_TYPE_OPLSAA.equals(forcefieldType)) {
                resolved = this.resolveOPLSAA();
            } else {
                resolved = this.resolveCharge();
            }
            if (!resolved) {
                return;
            }

            // Reached only on success. A failed or empty resolution leaves the button red.
            this.latestForcefield = true;
            this.updateStatusOfForceFieldButton();
        });

        // Enter calls the same handler as a click, with a fresh ActionEvent.
        this.forcefieldButton.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }

            if (KeyCode.ENTER.equals(event.getCode())) {
                EventHandler<ActionEvent> handle = this.forcefieldButton.getOnAction();
                if (handle != null) {
                    handle.handle(new ActionEvent());
                }
            }
        });

        // A disabled button is never shown red, so its status is recomputed whenever enableness
        // changes.
        this.forcefieldButton.disableProperty().addListener(observable -> {
            this.updateStatusOfForceFieldButton();
        });
    }

    /**
     * Plain with a check mark when the button is disabled or charges are resolved. Otherwise it is
     * red with a white check, signalling that Apply is still needed.
     */
    private void updateStatusOfForceFieldButton() {
        if (this.forcefieldButton == null) {
            return;
        }

        if (this.forcefieldButton.isDisable() || this.latestForcefield) {
            this.forcefieldButton.setStyle(null);
            this.forcefieldButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.CHECK, BUTTON_GRAPHIC_SIZE,
                    null, BUTTON_GRAPHIC_CLASS));
        } else {
            this.forcefieldButton.setStyle(ERROR_STYLE);
            this.forcefieldButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.CHECK, BUTTON_GRAPHIC_SIZE,
                    BUTTON_GRAPHIC_ERROR_STYLE, BUTTON_GRAPHIC_CLASS));
        }
    }

    /**
     * Returns false without any dialog when there is no data, no atoms or no atom types. Otherwise
     * it sets each atom's q to its type's charge, spreads any net charge evenly back over the
     * atoms, shows the result and reloads the input.
     */
    private boolean resolveCharge() {
        if (this.data == null) {
            return false;
        }

        List<LMAtom> atoms = this.data.getAtoms();
        if (atoms == null || atoms.isEmpty()) {
            return false;
        }

        List<LMAtomType> atomTypes = this.data.getAtomTypes();
        if (atomTypes == null || atomTypes.isEmpty()) {
            return false;
        }

        double totCharge = 0.0;
        int numAtoms = atoms.size();
        int numTypes = atomTypes.size();

        for (LMAtom atom : atoms) {
            // Atom types are 1-based indexes into atomTypes. A type of 0 or one past the list
            // gives the atom charge 0.0, and so does a null atom.
            int type = atom == null ? -1 : atom.getType();

            double charge = 0.0;
            if (type > 0 && type <= numTypes) {
                LMAtomType atomType = atomTypes.get(type - 1);
                charge = atomType == null ? 0.0 : atomType.getCharge();
            }

            if (atom != null) {
                atom.setQ(charge);
            }

            totCharge += charge;
        }

        // With three atoms whose type charges are 1.0, -0.5 and 0.0, the total is 0.5 and the
        // shift is 0.5 / 3 ≈ 0.1667, so the charges become 0.8333, -0.6667 and -0.1667 and sum to
        // zero.
        if (Math.abs(totCharge) > TOT_CHARGE_THR) {
            double extCharge = totCharge / numAtoms;
            for (LMAtom atom : atoms) {
                if (atom != null) {
                    double charge = atom.getQ();
                    atom.setQ(charge - extCharge);
                }
            }

            Alert alert = new Alert(AlertType.INFORMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Total charge was " + String.format("%10.6f", totCharge) + " .");
            alert.setContentText("And it is reduced to zero.");
            alert.showAndWait();
        } else {
            Alert alert = new Alert(AlertType.INFORMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Total charge is zero.");
            alert.showAndWait();
        }

        // Reloads so the input reflects the new per-atom charges.
        if (this.input != null) {
            this.input.reload();
        }

        return true;
    }

    /**
     * Runs FFResolver over the cell and data. On failure, including a missing cell or data, it
     * shows an error and returns false. On success it reports the assignment and then returns the
     * result of resolveCharge, so the charges the resolver gives the types are applied to the
     * atoms.
     */
    private boolean resolveOPLSAA() {
        boolean resolved = false;

        if (this.cell != null && this.data != null) {
            FFResolver ffResolver = new FFResolver(this.cell, this.data);
            resolved = ffResolver.resolve();
        }

        if (!resolved) {
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Error has occurred in resolving Force Field.");
            alert.setContentText("Cannot assign OPLS-AA to all atoms.");
            alert.showAndWait();
            return false;
        }

        Alert alert = new Alert(AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("OPLS-AA is assigned to all atoms.");
        alert.showAndWait();

        // Two dialogs in a row when this succeeds: first the assignment notice, then the
        // total-charge report.
        return this.resolveCharge();
    }

    /**
     * Gives each potential-file button a file icon and an action that opens the named file. It
     * also attaches a listener to the source button text or combo value, so the file button is
     * enabled or disabled as the name changes.
     */
    private void setupFileButtons() {
        if (this.reaxPotFileButton != null && this.reaxPotButton != null) {
            this.lookfeelFileButton(this.reaxPotFileButton);
            this.reaxPotFileButton.setOnAction(event -> {
                // The text is trimmed here before lookup, while updateEnablenessOfAllItems checks
                // the untrimmed text. A name with surrounding spaces can therefore leave the
                // button disabled even though opening it would work.
                String text = this.reaxPotButton.getText();
                if (text != null) {
                    this.showFileViewer(text.trim());
                }
            });
            this.reaxPotButton.textProperty().addListener(observable -> this.updateEnablenessOfAllItems());
        }

        if (this.reaxCtrFileButton != null && this.reaxCtrCombo != null) {
            this.lookfeelFileButton(this.reaxCtrFileButton);
            this.reaxCtrFileButton.setOnAction(event -> {
                String text = this.reaxCtrCombo.getValue();
                if (text != null) {
                    this.showFileViewer(text.trim());
                }
            });
            this.reaxCtrCombo.valueProperty().addListener(observable -> this.updateEnablenessOfAllItems());
        }

        if (this.tersoffFileButton != null && this.tersoffButton != null) {
            this.lookfeelFileButton(this.tersoffFileButton);
            this.tersoffFileButton.setOnAction(event -> {
                String text = this.tersoffButton.getText();
                if (text != null) {
                    this.showFileViewer(text.trim());
                }
            });
            this.tersoffButton.textProperty().addListener(observable -> this.updateEnablenessOfAllItems());
        }

        if (this.eamFileButton != null && this.eamButton != null) {
            this.lookfeelFileButton(this.eamFileButton);
            this.eamFileButton.setOnAction(event -> {
                String text = this.eamButton.getText();
                if (text != null) {
                    this.showFileViewer(text.trim());
                }
            });
            this.eamButton.textProperty().addListener(observable -> this.updateEnablenessOfAllItems());
        }

        if (this.neuralMdFileButton != null && this.neuralMdButton != null) {
            this.lookfeelFileButton(this.neuralMdFileButton);
            this.neuralMdFileButton.setOnAction(event -> {
                String text = this.neuralMdButton.getText();
                if (text != null) {
                    this.showFileViewer(text.trim());
                }
            });
            this.neuralMdButton.textProperty().addListener(observable -> this.updateEnablenessOfAllItems());
        }
    }

    /**
     * Replaces any FXML text with the icon only, leaving the tooltip as the sole description.
     */
    private void lookfeelFileButton(Button button) {
        if (button != null) {
            button.setText("");
            button.setTooltip(new Tooltip("open file"));
            button.getStyleClass().add(FILE_GRAPHIC_CLASS);
            button.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.FILE, FILE_GRAPHIC_SIZE,
                    null, FILE_GRAPHIC_CLASS));
        }
    }

    /**
     * Silently ignores names that do not resolve to an existing file in the input directory.
     */
    private void showFileViewer(String name) {
        File file = this.toFile(name);
        if (file == null) {
            return;
        }

        NLFXFileViewDialog dialog = new NLFXFileViewDialog(file);
        dialog.show();
    }

    /**
     * Resolves the name against the input's directory, so a name such as ffield becomes that
     * directory's ffield entry. It returns null for an empty name, a missing directory, anything
     * that is not a regular file, or a check that throws.
     */
    private File toFile(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        File directory = this.input == null ? null : this.input.getDirectory();
        if (directory == null) {
            return null;
        }

        File file = new File(directory, name);
        try {
            if (file.isFile()) {
                return file;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Built only when both the table and the data exist; otherwise elementBinder stays null.
     */
    private void initializeElementBinder() {
        if (this.elementTable == null) {
            return;
        }

        if (this.data != null) {
            this.elementBinder = new ElementAnsatzBinder(this.elementTable, this.data);
        }
    }

    /**
     * The placeholder shows whenever the table has no rows.
     */
    private void setupElementTable() {
        if (this.elementTable == null) {
            return;
        }

        this.elementTable.setPlaceholder(new Label("There are no elements."));

        if (this.elementBinder != null) {
            this.elementBinder.bindTable();
        }

        ContextMenu contextMenu = this.createContextMenu();
        if (contextMenu != null) {
            this.elementTable.setContextMenu(contextMenu);
        }
    }

    /**
     * Builds a one-item menu that shows the selected row's atom-type comment when the menu opens.
     * The atom-type list is read once here, so no menu is created if the data has no types at
     * setup, and later lookups index the list captured at that time.
     */
    private ContextMenu createContextMenu() {
        List<LMAtomType> atomTypes = this.data == null ? null : this.data.getAtomTypes();
        if (atomTypes == null || atomTypes.isEmpty()) {
            return null;
        }

        MenuItem messageItem = new MenuItem();
        messageItem.getStyleClass().add(MENU_CLASS);

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add(MENU_CLASS);
        contextMenu.getItems().add(messageItem);

        contextMenu.setOnShowing(event -> {
            if (this.elementTable == null) {
                return;
            }

            ElementAnsatz element = null;
            TableView.TableViewSelectionModel<ElementAnsatz> selectionModel = this.elementTable.getSelectionModel();
            if (selectionModel != null) {
                element = selectionModel.getSelectedItem();
            }

            LMAtomType atomType = null;
            int index = element == null ? -1 : element.getIndex();
            // The row index is taken as 0-based into atomTypes. An index outside the list is
            // treated like no selection.
            if (index >= 0 && index < atomTypes.size()) {
                atomType = atomTypes.get(index);
            }

            if (atomType == null) {
                messageItem.setText("An elements is not selected.");
                return;
            }

            // Falls back from the comment to the type name, and then to a placeholder text. The
            // leading spaces indent the message inside the menu.
            String message = atomType.getComment();
            if (message == null || message.isEmpty()) {
                message = atomType.getName();
            }
            if (message == null || message.isEmpty()) {
                message = "????";
            }

            if (message != null) {
                message = "  " + message;
            }

            messageItem.setText(message);
        });

        return contextMenu;
    }

    /**
     * Reads the index1 property of each row, not the 0-based index that the context menu uses.
     */
    private void setupIndexColumn() {
        if (this.indexColumn == null) {
            return;
        }

        this.indexColumn.setCellValueFactory(new PropertyValueFactory<ElementAnsatz, Integer>("index1"));
    }

    /**
     * Sorts element names by the atomic number from ElementUtil, falling back to plain string
     * order when the numbers are equal. Two names that map to the same number therefore sort
     * alphabetically.
     */
    private void setupNameColumn() {
        if (this.nameColumn == null) {
            return;
        }

        this.nameColumn.setCellValueFactory(new PropertyValueFactory<ElementAnsatz, String>("name"));

        this.nameColumn.setComparator((name1, name2) -> {
            int atomNum1 = ElementUtil.getAtomicNumber(name1);
            int atomNum2 = ElementUtil.getAtomicNumber(name2);

            if (atomNum1 < atomNum2) {
                return -1;
            } else if (atomNum1 > atomNum2) {
                return 1;
            }

            if (name1 == null && name2 == null) {
                return 0;
            }
            if (name1 == null) {
                return -1;
            }

            return name1.compareTo(name2);
        });
    }

    /**
     * The charge, epsilon and sigma columns all use text-field cells, so the values are edited as
     * strings on the charge, ljeps and ljsig properties.
     */
    private void setupChargeColumn() {
        if (this.chargeColumn == null) {
            return;
        }

        this.chargeColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        this.chargeColumn.setCellValueFactory(new PropertyValueFactory<ElementAnsatz, String>("charge"));
    }

    private void setupLjepsColumn() {
        if (this.ljepsColumn == null) {
            return;
        }

        this.ljepsColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        this.ljepsColumn.setCellValueFactory(new PropertyValueFactory<ElementAnsatz, String>("ljeps"));
    }

    private void setupLjsigColumn() {
        if (this.ljsigColumn == null) {
            return;
        }

        this.ljsigColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        this.ljsigColumn.setCellValueFactory(new PropertyValueFactory<ElementAnsatz, String>("ljsig"));
    }

    /**
     * Sets the toggle's look, derives its initial state from the data and commands, and on user
     * changes rewrites the input through updateInputByForceFieldCombo. Every change refreshes the
     * enableness, so the charge column follows the toggle.
     */
    private void setupChargeToggle() {
        if (this.chargeToggle == null) {
            return;
        }

        this.chargeToggle.setText("");
        this.chargeToggle.setStyle(TOGGLE_STYLE);
        // Called before the listener is attached, so setting the initial state does not trigger an
        // input rewrite.
        this.updateSelectedOfChargeToggle();
        this.updateGraphicsOfChargeToggle();

        this.chargeToggle.selectedProperty().addListener(observable -> {
            this.updateGraphicsOfChargeToggle();

            if (!this.busyInput) {
                // When charges are switched off, the current per-element charges are saved first,
                // because the input rewrite below zeroes them. They are restored if the toggle is
                // switched back on before the commands are next refreshed by another change; the
                // rewrite's own refresh keeps them.
                if (!this.chargeToggle.isSelected()) {
                    this.elementCharges = this.getElementCharges();
                }
                double[] savedCharges = this.elementCharges;
                this.updateInputByForceFieldCombo();
                this.elementCharges = savedCharges;
                if (this.chargeToggle.isSelected()) {
                    this.setElementCharges(this.elementCharges);
                }
            }

            this.updateEnablenessOfAllItems();
        });

        // Enter flips the selection, which runs the same listener as a click.
        this.chargeToggle.setOnKeyPressed(event -> {
            if (event != null && event.getCode() == KeyCode.ENTER) {
                this.chargeToggle.setSelected(!this.chargeToggle.isSelected());
            }
        });
    }

    /**
     * Turns the toggle on only when atom_style is charge and nothing else already implies charges.
     * It is off for the fixed-charge types, FORCE_FIELD_TYPE_REAX, FORCE_FIELD_TYPE_NEURAL_CHARGE
     * and any coul/ pair style, so it shows only a charge choice made on top of a charge-free
     * force field.
     */
    private void updateSelectedOfChargeToggle() {
        if (this.chargeToggle == null) {
            return;
        }

        String forceField = this.data == null ? null : this.data.getForceField();

        LMCommand cmdAtomStyle = this.input == null ? null : this.input.getCommand("atom_style");
        String atomStyle = cmdAtomStyle == null ? null : cmdAtomStyle.getValue();

        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String pairStyle = cmdPairStyle == null ? null : cmdPairStyle.getValue();

        if (FORCE_FIELD_TYPE_CHARGE_LJ.equals(forceField) || FORCE_FIELD_TYPE_OPLSAA.equals(forceField)) {
            this.chargeToggle.setSelected(false);
        } else if (FORCE_FIELD_TYPE_REAX.equals(forceField) || FORCE_FIELD_TYPE_NEURAL_CHARGE.equals(forceField)) {
            this.chargeToggle.setSelected(false);
        } else if (pairStyle != null && pairStyle.indexOf("coul/") > -1) {
            this.chargeToggle.setSelected(false);
        } else if (atomStyle != null && atomStyle.equals("charge")) {
            this.chargeToggle.setSelected(true);
        } else {
            this.chargeToggle.setSelected(false);
        }
    }

    /**
     * Swaps in a yes or no graphic to match the selection. It runs on setup and on every selection
     * change.
     */
    private void updateGraphicsOfChargeToggle() {
        if (this.chargeToggle == null) {
            return;
        }

        if (this.chargeToggle.isSelected()) {
            this.chargeToggle.setGraphic(ToggleGraphics.getGraphic(TOGGLE_WIDTH, TOGGLE_HEIGHT,
                    true, "yes", TOGGLE_STYLE_YES));
        } else {
            this.chargeToggle.setGraphic(ToggleGraphics.getGraphic(TOGGLE_WIDTH, TOGGLE_HEIGHT,
                    false, "no", TOGGLE_STYLE_NO));
        }
    }

    /**
     * Copies each row's charge in table order. A null row, or one whose getChargeValue throws at
     * runtime, gives 0.0, and an empty or missing table gives null.
     */
    private double[] getElementCharges() {
        if (this.elementTable == null) {
            return null;
        }

        List<ElementAnsatz> elements = this.elementTable.getItems();
        if (elements == null) {
            return null;
        }

        int size = elements.size();
        if (size < 1) {
            return null;
        }

        double[] charges = new double[size];

        for (int i = 0; i < size; i++) {
            ElementAnsatz element = elements.get(i);

            double charge = 0.0;
            try {
                charge = element == null ? 0.0 : element.getChargeValue();
            } catch (RuntimeException e) {
                charge = 0.0;
            }

            charges[i] = charge;
        }

        return charges;
    }

    /**
     * Writes charges back by row position, and skips the whole restore if there are fewer saved
     * values than rows. Saving 3 charges and then finding 4 rows restores nothing, while saving 4
     * and finding 3 rows applies the first 3.
     */
    private void setElementCharges(double[] charges) {
        if (charges == null || charges.length < 1) {
            return;
        }

        if (this.elementTable == null) {
            return;
        }

        List<ElementAnsatz> elements = this.elementTable.getItems();
        if (elements == null) {
            return;
        }

        int size = elements.size();
        if (size < 1) {
            return;
        }
        if (charges.length < size) {
            return;
        }

        for (int i = 0; i < size; i++) {
            ElementAnsatz element = elements.get(i);
            if (element != null) {
                element.setCharge(charges[i]);
            }
        }
    }

    /**
     * An icon-only help button. Its dialog is shown without waiting, unlike the charge reports,
     * which block until closed.
     */
    private void setupChargeButton() {
        if (this.chargeButton == null) {
            return;
        }

        this.chargeButton.setText("");
        this.chargeButton.setTooltip(new Tooltip("show information"));
        this.chargeButton.getStyleClass().add(HELP_GRAPHIC_CLASS);
        this.chargeButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.INFO, HELP_GRAPHIC_SIZE,
                null, HELP_GRAPHIC_CLASS));

        this.chargeButton.setOnAction(event -> {
            Alert alert = new Alert(AlertType.INFORMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("You can set atomic charges for electrostatic field.");
            alert.show();
        });
    }
}
