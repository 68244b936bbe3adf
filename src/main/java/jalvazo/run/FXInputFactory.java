package jalvazo.run;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

/**
 * Makes the input that a run of a project uses. The project's input is edited on the JavaFX
 * thread, so the input is made there.
 */
public abstract class FXInputFactory<P, I> {

    protected FXInputFactory() {
    }

    protected abstract I createInput(P project);

    /**
     * Makes the input on the JavaFX thread; from another thread this waits for it.
     */
    public final I createInputOnFX(P project) {
        if (Platform.isFxApplicationThread()) {
            return this.createInput(project);
        }

        CompletableFuture<I> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(this.createInput(project));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });

        return future.join();
    }
}
