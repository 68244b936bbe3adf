/*
 * Keeps the ReaxFF controls (potential-file button, control-file combo, lgvdw toggle) and the
 * input's pair_style, pair_coeff and charge-equilibration fix in step, in both directions.
 * updateControls reads the commands into the controls; it runs at setup and whenever the input
 * reports its commands refreshed. modifyPairStyle rebuilds the commands from the controls; the
 * combo's action calls it. The busyInput flag is set while updateControls writes into the
 * controls, so the handlers fired by those writes do not rewrite the input. setup must run after
 * construction to wire the handlers.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;

import java.io.File;
import java.io.FilenameFilter;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.stage.FileChooser;

/**
 * ReaxFF: the potential file (ffield...), the control file (or NULL) and the lgvdw option, written
 * as "pair_style reaxff control [lgvdw yes]", "pair_coeff * * ffield elements" and the charge
 * equilibration fix "fix ID all qeq/reaxff 1 0.0 10.0 1.0e-6 reaxff".
 */
public final class ReaxSetupper extends ForceFieldSetupper {

    /**
     * Written into pair_style when no control file is chosen, and always the first combo entry, so
     * the combo is never empty.
     */
    private static final String CONTROL_NULL = "NULL";

    /**
     * Removal compares the whole command text with this string, so only this exact fix is removed
     * and re-added. A qeq fix with another ID or other numbers is not matched.
     */
    private static final String FIX_QEQ = "fix qeq all qeq/reaxff 1 0.0 10.0 1.0e-6 reaxff";

    /**
     * Case-insensitive match on any name containing "control", for example "Control.reax". Used
     * both to list combo entries and as the last argument of selectPotentialFile.
     */
    private static final FilenameFilter CONTROL_FILES = (dir, name) -> name.toLowerCase().contains("control");

    private Button reaxPotButton;

    private ComboBox<String> reaxCtrCombo;

    private ToggleButton reaxLgvdwToggle;

    protected ReaxSetupper(NLFXMainController mainController, LMInput input,
            Button reaxPotButton, ComboBox<String> reaxCtrCombo, ToggleButton reaxLgvdwToggle) {
        super(mainController, input);

        this.reaxPotButton = reaxPotButton;
        this.reaxCtrCombo = reaxCtrCombo;
        this.reaxLgvdwToggle = reaxLgvdwToggle;

        // With a null input no listener is registered, and the controls are filled only once, from
        // setup.
        if (this.input != null) {
            this.input.addOnCommandsRefreshed(lmInput -> this.updateControls());
        }
    }

    @Override
    protected void setup() {
        this.setupFileButton(this.reaxPotButton, this::selectPotFileReax);

        this.reaxCtrCombo.setOnAction(event -> {
            if (!this.busyInput) {
                this.modifyPairStyle();
            }
        });

        this.setupToggle(this.reaxLgvdwToggle);
        this.updateControls();
    }

    /**
     * Reads the potential file, the control file and lgvdw from the input, and lists the control
     * files of the project directory.
     */
    private void updateControls() {
        this.busyInput = true;

        // The values are read only when the style is reaxff or reax/c. Otherwise the empty arrays
        // give no file, a NULL control and lgvdw off. Index 0 of the pair_style values is the
        // style name and index 1 is the control, so "pair_style reaxff NULL lgvdw yes" gives
        // [reaxff, NULL, lgvdw, yes].
        String[] styles = this.isPairStyleReax() ? this.input.getCommand("pair_style").getValues() : new String[0];
        LMCommand cmdPairCoeff = styles.length > 0 ? this.input.getCommand("pair_coeff") : null;
        String[] coeffs = cmdPairCoeff == null ? new String[0] : cmdPairCoeff.getValues();
        // In "pair_coeff * * file ..." the file is the third value, index 2.
        this.updateFileButton(this.reaxPotButton, coeffs.length > 2 ? coeffs[2] : null);

        // setAll first drops the names listed by an earlier refresh, keeping only NULL.
        this.reaxCtrCombo.getItems().setAll(CONTROL_NULL);
        File directory = this.input == null ? null : this.input.getDirectory();
        // listFiles returns null when the directory cannot be listed; the loop condition checks
        // for that.
        File[] files = directory == null ? null : directory.listFiles(CONTROL_FILES);
        for (int i = 0; files != null && i < files.length; i++) {
            this.reaxCtrCombo.getItems().add(files[i].getName());
        }
        // A control named in pair_style but not found in the project directory shows as NULL. For
        // example, "pair_style reaxff my_ctrl" with no such file selects NULL.
        String control = styles.length > 1 ? styles[1] : CONTROL_NULL;
        this.reaxCtrCombo.setValue(this.reaxCtrCombo.getItems().contains(control) ? control : CONTROL_NULL);

        boolean lgvdw = false;
        // Scans the keyword-value pairs after the control slot. lgvdw is on only when some "lgvdw"
        // is directly followed by "yes". For [reaxff, NULL, lgvdw, yes], i=2 checks indices 2 and
        // 3 and finds it.
        for (int i = 2; i + 1 < styles.length; i++) {
            lgvdw = lgvdw || ("lgvdw".equals(styles[i]) && "yes".equals(styles[i + 1]));
        }
        this.reaxLgvdwToggle.setSelected(lgvdw);

        this.busyInput = false;
    }

    private void selectPotFileReax() {
        // The chooser filter is the ReaxFF base name followed by anything. The name test and
        // CONTROL_FILES are handed to the shared selectPotentialFile.
        this.selectPotentialFile(this.reaxPotButton, "Select potential file of ReaxFF",
                new FileChooser.ExtensionFilter("ReaxFF", ForceFieldUtil.getReaxFileName() + "*"),
                (dir, name) -> ForceFieldUtil.isReaxFileName(name), CONTROL_FILES);
    }

    @Override
    protected void modifyPairStyle() {
        if (this.input == null) {
            return;
        }

        // All three commands are removed before the file check, so with no potential chosen the
        // input ends with no ReaxFF commands at all.
        this.input.removeAllCommands("pair_style");
        this.input.removeAllCommands("pair_coeff");
        this.input.removeAllCommands(cmd -> FIX_QEQ.equals(cmd.toString()));

        String name = this.reaxPotButton.getText();
        // While the button still shows POTFILE_INIT_TEXT, no file has been chosen.
        if (name == null || POTFILE_INIT_TEXT.equals(name)) {
            return;
        }

        String control = this.reaxCtrCombo.getValue();
        // For example, file ffield.reax.CHO with control NULL and lgvdw on gives "pair_style
        // reaxff NULL lgvdw yes", then "pair_coeff * * ffield.reax.CHO" followed by the text of
        // mapElements, then the qeq fix.
        this.input.addCommand("pair_style reaxff " + (control == null ? CONTROL_NULL : control)
                + (this.reaxLgvdwToggle.isSelected() ? " lgvdw yes" : ""));
        this.input.addCommand("pair_coeff * * " + name + this.mapElements());
        this.input.addCommand(FIX_QEQ);
    }

    private boolean isPairStyleReax() {
        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String value = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        // Both reaxff and reax/c are recognised when reading, but modifyPairStyle always writes
        // reaxff.
        return "reaxff".equals(value) || "reax/c".equals(value);
    }
}
