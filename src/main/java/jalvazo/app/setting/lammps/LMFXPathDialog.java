/*
 * Lets the user edit, as free text, the command line of each LAMMPS run type and of mpirun. The
 * constructor builds one text field per LMRunningCommandType, prefills it from getCommand and
 * keeps it in a map. setProperties later writes each field's text back with setCommand.
 */
package jalvazo.app.setting.lammps;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;
import jalvazo.run.lammps.LMRunningCommandType;

import java.util.EnumMap;
import java.util.Map;

import javafx.scene.control.TextField;

/**
 * The commands that run LAMMPS (plain, GPU, GNNP, SevenNet) and mpirun, each with its arguments,
 * e.g. "lmp" or "/opt/lammps/bin/lmp -sf omp".
 */
public class LMFXPathDialog extends FXSettingDialog {

    private final Map<LMRunningCommandType, TextField> textFields;

    public LMFXPathDialog(NLFXMainController mainController) {
        super(mainController, "Setting of LAMMPS", "Set the commands of LAMMPS and mpirun.");

        // The map must exist before the addCommandField calls below, which put into it. An EnumMap
        // iterates in the enum's declaration order, so setProperties visits the types in that
        // order.
        this.textFields = new EnumMap<>(LMRunningCommandType.class);
        this.addCommandField("LAMMPS", LMRunningCommandType.LAMMPS);
        this.addCommandField("LAMMPS (GPU)", LMRunningCommandType.LAMMPS_GPU);
        this.addCommandField("LAMMPS (GNNP)", LMRunningCommandType.LAMMPS_GNNP);
        this.addCommandField("LAMMPS (SevenNet)", LMRunningCommandType.LAMMPS_SEVENNET);
        this.addCommandField("mpirun", LMRunningCommandType.MPIRUN);
    }

    private void addCommandField(String label, LMRunningCommandType commandType) {
        this.textFields.put(commandType, this.addTextField(label, commandType.getCommand()));
    }

    @Override
    protected void setProperties() {
        // The text is passed untrimmed, so leading or trailing spaces reach setCommand as typed.
        this.textFields.forEach((commandType, textField) -> commandType.setCommand(textField.getText()));
    }
}
