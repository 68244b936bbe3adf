/*
 * Edits the pair style for graph-neural-network potentials. The chosen force field selects an
 * adapter, which supplies the model list, the gnnp type word, whether DFT-D3 is available, and the
 * path written in pair_coeff for each model name. After setAdapterFactory and setAdapter,
 * updateControls fills the combo and toggles from the input, and it runs again after every refresh
 * of the input's commands. User choices in the combo and toggles flow back through
 * modifyPairStyle, guarded by busyInput.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.python.PyFXPathDialog;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.gnnp.GNNPModelType;

import java.util.List;
import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

/**
 * The graph-neural-network potentials run by the Python driver: one adapter per family gives
 * the models and their form. Writes "pair_style gnnp[/d3][/gpu]" and
 * "pair_coeff * * type model elements", where an imported model is written as its path.
 */
public final class GNNPSetupper extends ForceFieldSetupper {

    private ComboBox<String> gnnpModelCombo;

    private ToggleButton gnnpDftd3Toggle;

    private ToggleButton gnnpGpuToggle;

    private Button gnnpInfoButton;

    private Button gnnpPythonButton;

    private GNNPAdapterFactory adapterFactory;

    /**
     * The force field of the current adapter; setAdapter compares against it to skip needless
     * rebuilds.
     */
    private String forceField;

    private GNNPAdapter<?> adapter;

    protected GNNPSetupper(NLFXMainController mainController, LMInput input, ComboBox<String> gnnpModelCombo,
            ToggleButton gnnpDftd3Toggle, ToggleButton gnnpGpuToggle, Button gnnpInfoButton, Button gnnpPythonButton) {
        super(mainController, input);

        this.gnnpModelCombo = gnnpModelCombo;
        this.gnnpDftd3Toggle = gnnpDftd3Toggle;
        this.gnnpGpuToggle = gnnpGpuToggle;
        this.gnnpInfoButton = gnnpInfoButton;
        this.gnnpPythonButton = gnnpPythonButton;

        if (this.input != null) {
            // Registered at construction, so the controls are refreshed every time the input
            // reports that its commands were refreshed.
            this.input.addOnCommandsRefreshed(lmInput -> this.updateControls());
        }
    }

    protected void setAdapterFactory(GNNPAdapterFactory adapterFactory) {
        this.adapterFactory = adapterFactory;
    }

    /**
     * Takes the adapter of the force field (none for a force field that is not a GNNP) and shows
     * its models. With renew false, the adapter of the same force field is kept; with true it is
     * made again, so that newly imported models are listed.
     */
    protected void setAdapter(String forceField, boolean renew) {
        // E.g. a second call with the same force field and renew false does nothing.
        if (!renew && Objects.equals(this.forceField, forceField)) {
            return;
        }

        this.forceField = forceField;
        // A null factory, a null force field or a null adapter from the factory leaves no adapter.
        // The model list then empties, and modifyPairStyle does nothing.
        this.adapter = this.adapterFactory == null || forceField == null ? null
                : this.adapterFactory.getGNNPAdapter(forceField);
        this.updateControls();
    }

    @Override
    protected void setup() {
        // Combo actions fired while updateControls sets the value are filtered out by busyInput.
        this.gnnpModelCombo.setOnAction(event -> {
            if (!this.busyInput) {
                this.modifyPairStyle();
            }
        });

        this.setupToggle(this.gnnpDftd3Toggle);
        this.setupToggle(this.gnnpGpuToggle);

        this.gnnpInfoButton.setText("");
        this.gnnpInfoButton.setTooltip(new Tooltip("show information"));
        this.gnnpInfoButton.getStyleClass().add("help-button");
        this.gnnpInfoButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.INFO, 20.0, null, "help-button"));
        // The adapter is read at press time, so the button follows later setAdapter calls; with no
        // adapter it does nothing.
        this.gnnpInfoButton.setOnAction(event -> {
            if (this.adapter != null) {
                this.adapter.getInfoDialog().showAndBrowse();
            }
        });

        // The Python button is optional.
        if (this.gnnpPythonButton != null) {
            this.gnnpPythonButton.setOnAction(event -> new PyFXPathDialog(this.mainController).showAndSetProperties());
        }
    }

    /**
     * Lists the adapter's models and selects the one of pair_coeff (the default when pair_coeff
     * is of another type); the toggles follow a gnnp pair style, DFT-D3 only where available.
     */
    private void updateControls() {
        // Held for the whole refresh, so setting the items, the value and the toggles does not
        // call modifyPairStyle.
        this.busyInput = true;

        List<? extends GNNPModelType> modelTypes = this.adapter == null ? List.of() : this.adapter.getAllModelTypes();
        this.gnnpModelCombo.getItems().setAll(modelTypes.stream().map(GNNPModelType::getName).toList());

        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String style = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        // Only gnnp, or a style starting with gnnp/ such as gnnp/d3/gpu, counts; gnnpx does not.
        boolean isGNNP = style != null && ("gnnp".equals(style) || style.startsWith("gnnp/"));

        if (this.adapter != null) {
            LMCommand cmdPairCoeff = isGNNP ? this.input.getCommand("pair_coeff") : null;
            String[] values = cmdPairCoeff == null ? new String[0] : cmdPairCoeff.getValues();
            // The model is read from pair_coeff only when its third value is this adapter's type
            // word, as in pair_coeff * * T path Cu with T that word. Otherwise, and for a name not
            // in the list, the default model is shown.
            String model = values.length > 2 && this.adapter.getGnnpType().equals(values[2])
                    ? this.adapter.getModelName(cmdPairCoeff) : null;
            if (model == null || !this.gnnpModelCombo.getItems().contains(model)) {
                model = this.adapter.getDefaultModelType().getName();
            }
            this.gnnpModelCombo.setValue(model);
        }

        if (isGNNP) {
            // Without DFT-D3 the d3 toggle keeps its state, which modifyPairStyle ignores in that
            // case.
            if (this.adapter != null && this.adapter.isDFTD3Available()) {
                this.gnnpDftd3Toggle.setSelected(style.contains("/d3"));
            }
            // For a style that is not gnnp, both toggles keep their previous state.
            this.gnnpGpuToggle.setSelected(style.contains("/gpu"));
        }

        this.busyInput = false;
    }

    @Override
    protected void modifyPairStyle() {
        if (this.input == null || this.adapter == null) {
            return;
        }

        // Every pair_style and pair_coeff is removed first, so with no model chosen the input is
        // left with neither.
        this.input.removeAllCommands("pair_style");
        this.input.removeAllCommands("pair_coeff");

        String model = this.gnnpModelCombo.getValue();
        if (model == null || model.isBlank()) {
            return;
        }

        // d3 is written only when the adapter supports it, whatever the toggle shows. Both toggles
        // on without DFT-D3 give pair_style gnnp/gpu.
        boolean dftd3 = this.adapter.isDFTD3Available() && this.gnnpDftd3Toggle.isSelected();
        this.input.addCommand("pair_style gnnp" + (dftd3 ? "/d3" : "") + (this.gnnpGpuToggle.isSelected() ? "/gpu" : ""));
        // Writes the type word, the model's path from the adapter and one element per atom type,
        // e.g. pair_coeff * * T P Cu Ni Cu, with T and P from the adapter.
        this.input.addCommand("pair_coeff * * " + this.adapter.getGnnpType() + " "
                + this.adapter.pathFromModelName(model) + this.mapElements());
    }
}
