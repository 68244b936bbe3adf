/*
 * Functional interface returning the GNNPAdapter for a GNNP type name.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

@FunctionalInterface
public interface GNNPAdapterFactory {

    public GNNPAdapter<?> getGNNPAdapter(String gnnpType);
}
