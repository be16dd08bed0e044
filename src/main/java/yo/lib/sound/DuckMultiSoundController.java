/*
 * Plays random duck calls as a self-rescheduling chain of sound events. update turns weather and
 * silence into a delay factor in seconds: 10 without rain, 20 in light rain, NaN for any other
 * rain, below zero or while silent. A NaN factor ends the chain; a changed factor cancels the
 * pending event and starts a new chain. Each event plays one sound and schedules the next.
 */
package yo.lib.sound;

import random.RandomUtils;

import yo.lib.mp.gl.sound.SoundEvent;

import yo.lib.mp.gl.sound.SoundNames;

import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.gl.sound.SoundController;

public class DuckMultiSoundController extends SoundController {
    public float temperature;
    public String rainIntensity;
    public float windSpeed;
    public float sunElevation;
    public boolean isSunRising;
    public String seasonId;
    private SoundEvent myPendingEvent;
    private float myDelayFactor = Float.NaN;

    public DuckMultiSoundController(SoundContext soundContext) {
        super(soundContext);
    }

    /**
     * Usually waits a random time of up to myDelayFactor seconds; 1% of the time up to four times
     * that. With a factor of 10: 0–10 s, rarely 0–40 s.
     */
    private void scheduleSound() {
        long t;
        if (Math.random() < 0.01) {
            t = (long) ((myDelayFactor * 4) * 1000 * Math.random());
        } else {
            t = (long) (myDelayFactor * 1000 * Math.random());
        }

        myPendingEvent = new SoundEvent(t) {
            @Override
            public void run(boolean cancelled) {
                // The reference is cleared before anything else, so update never cancels an event
                // that has already fired.
                myPendingEvent = null;
                if (cancelled) return;
                int index = RandomUtils.randomInt(1, 8);
                startSound(index);
                scheduleSound();
            }
        };
        soundContext.scheduler.schedule(myPendingEvent);
    }

    private void startSound(int index) {
        String name = "duck-" + SoundNames.formatIndex(index);
        double volume = 1.0;
        volume *= 0.2f + Math.pow(Math.random(), 4);
        String path = "yolib/" + name;
        int repeat = 0;
        // Only these indices repeat, between 0 and randomInt(1, 5) - 1 extra times.
        if (index >= 4 && index <= 7) {
            repeat = RandomUtils.randomInt(1, 5) - 1;
        }
        float panning = RandomUtils.randomRange(-1f, 1f);
        // The volume starts at 0.2 plus a random number to the fourth power, which favours quiet
        // calls, and is then doubled. Result: 0.4 to under 2.4.
        volume *= 0.5f * 4f;
        pool.play(path, (float) volume, panning, repeat);
    }

    public void update() {
        float f = Float.NaN;
        if (!soundContext.isSilent()) {
            if (rainIntensity == null) {
                f = 10;
            } else if ("light".equals(rainIntensity)) {
                f = 20;
            }
            if (temperature < 0) {
                f = Float.NaN;
            }
        }
        // NaN never equals itself, so a factor that stays NaN gets past this check each call but
        // only cancels, never schedules.
        if (myDelayFactor == f) return;
        myDelayFactor = f;
        // Cancelling first keeps at most one event chain running.
        if (myPendingEvent != null) {
            soundContext.scheduler.cancel(myPendingEvent);
        }
        if (!Float.isNaN(f)) {
            scheduleSound();
        }
    }
}
