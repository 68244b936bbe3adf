/*
 * Subclasses supply createInput, and callers go through createInputOnFX. It checks no thread, so
 * running it on the JavaFX thread is up to the caller.
 */
package jalvazo.run;

/**
 * Makes the input that a run of a project uses. The project's input is edited on the JavaFX
 * thread, so the input is made there.
 */
public abstract class FXInputFactory<P, I> {

    protected FXInputFactory() {
    }

    protected abstract I createInput(P project);

    /**
     * Makes the input; called on the JavaFX thread.
     */
    public final I createInputOnFX(P project) {
        return this.createInput(project);
    }
}
