/*
 * Holds the name and pre-trained flag shared by every model type; both are fixed at construction
 * and only readable afterwards.
 */
package jalvazo.input.lammps.gnnp;

public abstract class GNNPModelType {

    private String name;

    private boolean preTrained;

    protected GNNPModelType(String name) {
        this(name, true);
    }

    protected GNNPModelType(String name, boolean preTrained) {
        // A null or empty name fails fast, though a blank one passes.
        if (name == null || name.isEmpty()) {
            throw new RuntimeException("name is empty.");
        }

        this.name = name;

        this.preTrained = preTrained;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isPreTrained() {
        return this.preTrained;
    }
}
