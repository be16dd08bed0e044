package tween;

import android.os.SystemClock;

import app.anim.Animation;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import timer.DelayTimer;

/**
 * Moves one float property (x, y, alpha of a display object, see {@link animation.Tweens}) from its
 * value at {@link #start} to the target value over the duration, easing in and out, one step every
 * 16 ms on the thread that made the tween.
 */
public class Tween extends Animation {
    /** Reads and writes the tweened value. */
    public interface Property {
        float get();

        void set(float value);
    }

    /**
     * At 16 ms a step, the tween takes about 60 steps a second.
     */
    private static final long FRAME_MS = 16L;

    private final Property property;
    private final DelayTimer timer = new DelayTimer(FRAME_MS);
    private long duration = 300L;
    private float target;
    private float from;
    private float to;
    private long startTime;
    private boolean running;

    private final EventListener<Event> tickListener = e -> tick();

    public Tween(Property property) {
        this.property = property;
        // Until setTarget is called, the target is the value read here, so start heads back to it.
        target = property.get();
        timer.onTick.add(tickListener);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The value to reach from the next {@link #start}; a running tween keeps its own end. */
    public void setTarget(float value) {
        target = value;
    }

    public void setTargetValue(float value) {
        setTarget(value);
    }

    public boolean isRunning() {
        return running;
    }

    /** Heads for the target from the property's current value; a running tween starts over from where it is. */
    public void start() {
        // Stops a run in progress before its end points are replaced.
        timer.stop();
        from = property.get();
        to = target;
        // uptimeMillis does not jump when the wall clock is set, so elapsed time never runs
        // backwards.
        startTime = SystemClock.uptimeMillis();
        running = true;
        dispatchStart();
        // A zero or negative duration jumps straight to the target, after the start is told, and
        // keeps tick from dividing by zero.
        if (duration <= 0L) {
            finish();
            return;
        }
        timer.start();
    }

    /** Stops where the value is now; listeners hear of the cancel, then of the end. */
    public void cancel() {
        // Only a running tween tells of a cancel, so a second cancel stays silent.
        if (!running) return;
        halt();
        dispatchCancel();
        dispatchEnd();
    }

    /** Stops where the value is now without telling the listeners. */
    public void stop() {
        halt();
    }

    /** Jumps to the end value of the run and ends. */
    public void finish() {
        if (!running) return;
        halt();
        // Writes the exact end value, which the last tick may have stopped short of.
        property.set(to);
        dispatchEnd();
    }

    private void halt() {
        running = false;
        timer.stop();
    }

    private void tick() {
        if (!running) return;
        // For example, 150 ms into a 300 ms run gives t 0.5.
        float t = (SystemClock.uptimeMillis() - startTime) / (float) duration;
        // A tick that comes late, past the duration, ends the run instead of going beyond the
        // target.
        if (t >= 1f) {
            finish();
            return;
        }
        // This is a cosine ease: t 0 gives 0, t 0.5 gives 0.5 and t 1 gives 1, slow at both ends.
        float eased = (float) (0.5 - Math.cos(t * Math.PI) / 2.0);
        property.set(from + (to - from) * eased);
    }
}
