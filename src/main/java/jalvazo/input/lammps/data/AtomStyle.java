/*
 * The atom styles a data file can be written in; getName lowercases the constant, so FULL gives
 * full.
 */
package jalvazo.input.lammps.data;

/**
 * The atom styles the data file is written in; each name is the word of LAMMPS's atom_style.
 */
public enum AtomStyle {
    ATOMIC,
    CHARGE,
    FULL;

    public String getName() {
        return this.name().toLowerCase();
    }
}
