/*
 * Callback given the old and new units styles after an editor has rewritten them; either may be
 * null.
 */
package jalvazo.app.project.editor.input.lammps;

/**
 * Called by an input editor after it has rewritten the units of the LAMMPS input, so that the
 * commands whose values depend on the units can follow.
 */
@FunctionalInterface
public interface UnitsChangedAction {

    public void unitsChanged(String oldUnits, String newUnits);
}
