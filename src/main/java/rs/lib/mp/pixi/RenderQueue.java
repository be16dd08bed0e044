package rs.lib.mp.pixi;

import java.util.ArrayList;

/**
 * Work for the renderer's thread, run at the start of the next frame: GL objects to release, or
 * tasks queued with {@link Renderer#runLater}. It is locked while it runs.
 */
public class RenderQueue {
    private final ArrayList<Runnable> list = new ArrayList<>();
    private boolean locked;

    public synchronized void add(Runnable runnable) {
        list.add(runnable);
    }

    /** Runs what was queued before this call; work queued meanwhile waits for the next run. */
    public void run() {
        ArrayList<Runnable> snapshot;
        synchronized (this) {
            // An empty queue returns at once and leaves locked false.
            if (list.isEmpty()) return;
            snapshot = new ArrayList<>(list);
            list.clear();
        }
        // Runs outside the lock, so other threads can add meanwhile; what they add waits for the
        // next run.
        locked = true;
        try {
            for (Runnable r : snapshot) r.run();
        } finally {
            // Reset even when a runnable throws; the rest of that snapshot is then not run.
            locked = false;
        }
    }

    /** Drops the queued work, as after a lost GL context, when there is nothing to release. */
    public synchronized void clear() {
        list.clear();
    }

    public boolean isLocked() {
        return locked;
    }
}
