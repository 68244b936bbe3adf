/*
 * Holds one atom type's row for an editable table: a fixed index and name, plus charge, epsilon
 * and sigma as string properties that table cells can bind to. Numbers go in through
 * Double.toString, and only the charge can be read back as a number or set from one.
 */
package jalvazo.app.project.editor.input.lammps;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the element table: an atom type with its charge and Lennard-Jones parameters, kept
 * as text so that the table can edit them.
 */
public final class ElementAnsatz {

    private final int index;

    private final String name;

    private final StringProperty charge;

    private final StringProperty ljeps;

    private final StringProperty ljsig;

    public ElementAnsatz(int index, String name, double charge, double ljeps, double ljsig) {
        this.index = index;
        this.name = name;
        // Double.toString writes e.g. 1.0, or 1.0E-4 for 0.0001.
        this.charge = new SimpleStringProperty(Double.toString(charge));
        this.ljeps = new SimpleStringProperty(Double.toString(ljeps));
        this.ljsig = new SimpleStringProperty(Double.toString(ljsig));
    }

    /**
     * 0-based index of the atom type.
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * 1-based index, as LAMMPS numbers the atom types.
     */
    public Integer getIndex1() {
        return this.index + 1;
    }

    public String getName() {
        return this.name;
    }

    public StringProperty chargeProperty() {
        return this.charge;
    }

    public StringProperty ljepsProperty() {
        return this.ljeps;
    }

    public StringProperty ljsigProperty() {
        return this.ljsig;
    }

    /**
     * Throws NumberFormatException when the text is not a number.
     */
    public double getChargeValue() {
        // Surrounding spaces are ignored, so " 0.5 " reads as 0.5.
        return Double.parseDouble(this.charge.get().trim());
    }

    /**
     * Listeners on the property, such as those of ElementAnsatzBinder, fire when the text changes.
     */
    public void setCharge(double charge) {
        this.charge.set(Double.toString(charge));
    }
}
