/*
 * Holds what every LAMMPS input editor needs: the main controller, the input and its data, and an
 * optional units-changed action. A subclass calls notifyUnitsChanged with the previous units after
 * rewriting the units command, so the action sees both values.
 */
package jalvazo.app.project.editor.input.lammps;

import jalvazo.app.NLFXMainController;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.data.LMData;

import javafx.fxml.Initializable;

/**
 * Base of the FXML controllers that edit a LAMMPS input.
 */
public abstract class LMFXInputController implements Initializable {

    protected NLFXMainController mainController;

    protected LMInput input;

    protected LMData data;

    private UnitsChangedAction unitsChangedAction;

    protected LMFXInputController(NLFXMainController mainController, LMInput input,
            UnitsChangedAction unitsChangedAction) {
        this.mainController = mainController;
        this.input = input;
        // A null input gives null data, so subclasses may find both null.
        this.data = input == null ? null : input.getData();
        this.unitsChangedAction = unitsChangedAction;
    }

    /**
     * Hands the old units and the units now in the input to the action, if there is one.
     */
    protected void notifyUnitsChanged(String oldUnits) {
        if (this.unitsChangedAction == null || this.input == null) {
            return;
        }

        LMCommand command = this.input.getCommand("units");
        // A missing units command passes null as the new units, which rescaleTimestep in
        // LMFXProjectTab ignores.
        this.unitsChangedAction.unitsChanged(oldUnits, command == null ? null : command.getValue());
    }
}
