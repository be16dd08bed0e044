package yo.lib.mp.gl.sound;

/**
 * A sound that comes due {@link #delay} ms after it is handed to a
 * {@link SoundScheduler}; {@link #run} is told whether it was cancelled instead.
 */
public abstract class SoundEvent {
    /** Milliseconds from scheduling to running. */
    public final long delay;

    public SoundEvent(long delay) {
        // The delay is fixed when the event is made; a different wait needs a new event.
        this.delay = delay;
    }

    /** Runs once: when due (cancelled false) or when the scheduler takes it back (cancelled true). */
    public abstract void run(boolean cancelled);
}
