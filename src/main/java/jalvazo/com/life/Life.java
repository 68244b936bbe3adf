/*
 * Tracks whether the program is still running and holds the hooks to run when it stops. Hooks are
 * added under the object's lock, and die() flips the flag and takes a snapshot of them under that
 * lock, then runs them outside it.
 */
package jalvazo.com.life;

import java.util.ArrayList;
import java.util.List;

/**
 * The life of the program: alive until the quit path calls die(), which runs the on-dead hooks
 * once, in the order they were added.
 */
public final class Life {

    private static final Life INSTANCE = new Life();

    public static Life getInstance() {
        return INSTANCE;
    }

    private boolean alive;

    private final List<Runnable> onDeads;

    private Life() {
        this.alive = true;
        this.onDeads = new ArrayList<>();
    }

    public synchronized boolean isAlive() {
        return this.alive;
    }

    public synchronized void addOnDead(Runnable onDead) {
        if (onDead != null) {
            this.onDeads.add(onDead);
        }
    }

    /**
     * Ends the life and runs every on-dead hook; a second call does nothing. A failing hook does
     * not stop the others.
     */
    public void die() {
        // Running the hooks outside the lock lets a hook call isAlive or addOnDead without
        // blocking; a hook added after die is stored but never run, since die returns early from
        // then on.
        List<Runnable> hooks = null;
        synchronized (this) {
            if (!this.alive) {
                return;
            }
            this.alive = false;
            hooks = new ArrayList<>(this.onDeads);
            this.onDeads.clear();
        }

        for (Runnable hook : hooks) {
            try {
                hook.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
