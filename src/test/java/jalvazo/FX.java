/*
 * Lets test threads run code on the JavaFX application thread and wait for its result. start boots
 * the toolkit once per JVM under a lock and keeps it alive after windows close. call queues a
 * Callable with Platform.runLater, blocks up to 60 seconds for it, and rethrows the Callable's own
 * exception; run and flush build on call.
 */
package jalvazo;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Runs test code on the JavaFX application thread, starting the toolkit once. */
public final class FX {

    private static boolean started = false;

    private FX() {
    }

    private static synchronized void start() {
        if (started) {
            return;
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            Platform.startup(() -> future.complete(null));
        } catch (IllegalStateException e) {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which is then treated as started.
            future.complete(null);
        }
        // Without this, closing the last window would end the toolkit and later queued tasks would
        // never run.
        Platform.setImplicitExit(false);
        future.join();
        started = true;
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        start();
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            // A timeout throws TimeoutException to the test while the queued task may still run
            // later.
            return future.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Errors and other non-Exception throwables stay wrapped in the ExecutionException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /** Waits until pending FX events have run. */
    public static void flush() throws Exception {
        run(() -> {
        });
    }
}
