/*
 * Keeps a table of ElementAnsatz rows and the atom types of an LMData in step, in both directions.
 * bindTable builds the rows and subscribes to atom-type changes, so it is meant to be called once.
 * Each row's text properties get listeners that parse edits, write them into the matching
 * LMAtomType and announce a MODIFIED change. The busy flag stops the binder's own announcement
 * from rebuilding the rows it is editing, and stops its revert of bad text from being parsed
 * again.
 */
package jalvazo.app.project.editor.input.lammps;

import jalvazo.input.lammps.data.LMAtomType;
import jalvazo.input.lammps.data.LMAtomTypesEvent;
import jalvazo.input.lammps.data.LMData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TableView;

/**
 * Fills a table with one row per atom type, and writes the edited charges and Lennard-Jones
 * parameters back to the atom types.
 */
public final class ElementAnsatzBinder {

    private TableView<ElementAnsatz> table;

    private LMData data;

    /**
     * True while this binder changes rows or types itself, so that it does not react to its own
     * changes.
     */
    private boolean busy;

    public ElementAnsatzBinder(TableView<ElementAnsatz> table, LMData data) {
        if (table == null) {
            throw new IllegalArgumentException("table is null.");
        }
        if (data == null) {
            throw new IllegalArgumentException("data is null.");
        }

        this.table = table;
        this.data = data;
        this.busy = false;
    }

    public void bindTable() {
        this.table.setEditable(true);
        this.refreshRows();

        // Types changed elsewhere (a force-field switch, OPLS-AA assignment) rebuild the rows.
        this.data.addOnAtomTypesChanged(event -> {
            if (!this.busy) {
                this.refreshRows();
            }
        });
    }

    private void refreshRows() {
        List<ElementAnsatz> rows = new ArrayList<>();

        List<LMAtomType> atomTypes = this.data.getAtomTypes();
        // A null type list gives an empty table.
        for (int i = 0; atomTypes != null && i < atomTypes.size(); i++) {
            LMAtomType atomType = atomTypes.get(i);
            // A null entry is skipped, but i still counts it, so each row index stays equal to the
            // type's position in the list.
            if (atomType == null) {
                continue;
            }

            ElementAnsatz element = new ElementAnsatz(i, atomType.getName(),
                    atomType.getCharge(), atomType.getEpsilon(), atomType.getSigma());
            this.bindValue(element.chargeProperty(), atomType::setCharge);
            this.bindValue(element.ljepsProperty(), atomType::setEpsilon);
            this.bindValue(element.ljsigProperty(), atomType::setSigma);
            rows.add(element);
        }

        this.table.getItems().setAll(rows);
    }

    /**
     * A number goes to the atom type and fires MODIFIED; any other text is put back.
     */
    private void bindValue(StringProperty property, DoubleConsumer setter) {
        property.addListener((observable, oldValue, newValue) -> {
            if (this.busy) {
                return;
            }

            // busy is set before the revert and the event, so both the reverting set and the
            // change notification skip this binder's listeners.
            this.busy = true;
            try {
                double value;
                try {
                    value = Double.parseDouble(newValue.trim());
                } catch (RuntimeException e) {
                    // Text that is not a number is put back, and the nested listener call returns
                    // at once. E.g. typing abc over 1.5 restores 1.5, and the atom type keeps 1.5.
                    property.set(oldValue);
                    return;
                }
                setter.accept(value);
                // The event reaches all atom-type listeners; this binder's own rebuild is skipped
                // because busy is still true.
                this.data.atomTypesWereChanged(new LMAtomTypesEvent(LMAtomTypesEvent.EventType.MODIFIED));
            } finally {
                // finally clears busy also after the early return on a revert.
                this.busy = false;
            }
        });
    }
}
