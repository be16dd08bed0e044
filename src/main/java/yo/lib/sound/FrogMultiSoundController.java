/*
 * Plays random frog calls as a self-rescheduling chain of sound events whose delay factor comes
 * from the shared sound context. update computes the factor in seconds. It starts at 10, is
 * shortened around the horizon while the sun is not rising, is doubled in light rain, and is NaN
 * in other rain, below zero or when silent. A changed factor cancels the pending event and
 * restarts the chain with it. Each fired event plays one sound and schedules the next.
 */
package yo.lib.sound;

import random.RandomUtils;

import yo.lib.mp.gl.sound.SoundEvent;

import tween.Easing;
import yo.lib.mp.gl.sound.SoundNames;

import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.gl.sound.SoundController;

public class FrogMultiSoundController extends SoundController {
    private SoundEvent myPendingEvent;
    private float myDelayFactor = Float.NaN;

    public FrogMultiSoundController(SoundContext soundContext) {
        super(soundContext);
    }

    private void scheduleSound() {
        long t;
        // 3% of delays are drawn from four times the range: with a factor of 10, usually 0–10 s,
        // sometimes 0–40 s.
        if (Math.random() < 0.03) {
            t = (long) ((myDelayFactor * 4) * 1000 * Math.random());
        } else {
            t = (long) (myDelayFactor * 1000 * Math.random());
        }

        // The sound name is picked when the event is scheduled, not when it fires.
        String name = "frog-" + SoundNames.formatIndex(RandomUtils.randomInt(1, 12));

        myPendingEvent = new SoundEvent(t) {
            @Override
            public void run(boolean cancelled) {
                myPendingEvent = null;
                if (cancelled) return;
                startSound(name);
                scheduleSound();
            }
        };
        soundContext.scheduler.schedule(myPendingEvent);
    }

    private void startSound(String name) {
        double volume = 1.0;
        volume *= 0.2f + Math.pow(Math.random(), 4);
        // Volume is 0.2 plus a random number to the fourth power, times 0.8, giving 0.16 to under
        // 0.96 with quiet calls most likely.
        pool.play("yolib/" + name, (float) (volume * 0.2f * 4), RandomUtils.randomRange(-1f, 1f), 0);
    }

    public void update() {
        SoundContext context = this.soundContext;
        float f = Float.NaN;
        if (!context.isSilent()) {
            float t = 10;
            // The sun's position only counts while it is known and not rising. The shortest delay
            // is at the horizon: elevation 0 gives 10 × 0.1 = 1 s.
            if (!Double.isNaN(this.soundContext.sunElevation) && !this.soundContext.isSunRising) {
                double sunElevation = this.soundContext.sunElevation;
                if (sunElevation < 0) {
                    // Between -1 and 0, the factor goes from 10 down to 1.
                    t = 10 * (float) Easing.interpolate((float) sunElevation, -1, 0, 1, 0.1f);
                } else if (sunElevation < 1) {
                    // Between 0 and 1, the factor goes from 1 back up to 10.
                    t = 10 * (float) Easing.interpolate((float) sunElevation, 0, 1, 0.1f, 1);
                }
            }
            String rainIntensity = this.soundContext.rainIntensity;
            if (rainIntensity != null) {
                if ("light".equals(rainIntensity)) {
                    t *= 2f;
                } else {
                    // Any rain other than light silences frogs.
                    t = Float.NaN;
                }
            }
            f = t;
            if (this.soundContext.temperature < 0) f = Float.NaN;
        }
        // Equality skips restarting when nothing changed; NaN never compares equal, so NaN only
        // cancels.
        if (this.myDelayFactor == f) return;
        this.myDelayFactor = f;
        SoundEvent soundEvent = this.myPendingEvent;
        if (soundEvent != null) {
            this.soundContext.scheduler.cancel(soundEvent);
        }
        if (!Float.isNaN(f)) {
            scheduleSound();
        }
    }
}
