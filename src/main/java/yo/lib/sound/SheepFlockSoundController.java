/*
 * Plays an occasional "goat" sound while the sun is at or above the horizon, at a pan and volume
 * factor the owner sets. update acts only when that day state flips: it cancels any pending event
 * and, for day, starts a chain that plays one sound and schedules the next.
 */
package yo.lib.sound;

import yo.lib.mp.gl.sound.SoundEvent;

import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.gl.sound.SoundController;

public class SheepFlockSoundController extends SoundController {
    public float volumeFactor = 1;
    public float pan = 0;
    private SoundEvent myPendingEvent;
    private boolean myIsRunning = false;

    public SheepFlockSoundController(SoundContext soundContext) {
        super(soundContext);
    }

    private void scheduleSound() {
        // The next sound comes at a random time within 2 minutes (120000 ms).
        long t = (long) (Math.random() * 120000);
        myPendingEvent = new SoundEvent(t) {
            @Override
            public void run(boolean cancelled) {
                myPendingEvent = null;
                if (cancelled) return;
                startSound("goat");
                scheduleSound();
            }
        };
        soundContext.scheduler.schedule(myPendingEvent);
    }

    private void startSound(String name) {
        double volume = 1;
        // Base volume 0.05 to 0.1, scaled by volumeFactor.
        volume *= 0.05f + Math.random() * 0.05f;
        volume *= this.volumeFactor;
        pool.play("yolib/" + name, (float) volume, pan, 0);
    }

    public void update() {
        // A NaN elevation compares false, so an unknown sun counts as night.
        boolean isRunning = soundContext.sunElevation >= 0;
        // Only changes between day and night restart or stop the chain.
        if (myIsRunning == isRunning) return;
        if (myPendingEvent != null) {
            soundContext.scheduler.cancel(myPendingEvent);
        }
        myIsRunning = isRunning;
        if (!isRunning) return;
        scheduleSound();
    }
}
