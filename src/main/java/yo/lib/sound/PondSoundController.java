/*
 * Drives pond ambience: it updates its frog and duck controllers, then runs its own chain of
 * goose, heron and crane calls. The chain runs only while the sun is above the horizon, with a
 * delay factor shrinking from 500 s at the horizon to 50 s at 8°. The constructor creates its own
 * pool sound manager and registers it with the shared context. A changed factor cancels the
 * pending event and restarts the chain.
 */
package yo.lib.sound;

import app.sound.PoolSoundManager;

import random.RandomUtils;

import yo.lib.mp.gl.sound.SoundEvent;

import tween.Easing;
import yo.lib.mp.gl.sound.SoundNames;

import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.gl.sound.SoundController;

public class PondSoundController extends SoundController {
    private SoundEvent myPendingEvent;
    private PoolSoundManager mySoundPool;
    private FrogMultiSoundController myFrogController;
    private DuckMultiSoundController myDuckController;
    private float myDelayFactor = Float.NaN;

    public PondSoundController(SoundContext soundContext) {
        super(soundContext);
        mySoundPool = new PoolSoundManager(soundContext.soundManager);
        this.soundContext.addPool(mySoundPool);
        myFrogController = new FrogMultiSoundController(soundContext);
        myDuckController = new DuckMultiSoundController(soundContext);
    }

    private void scheduleSound() {
        final String name;
        // Each delay is random within 0 to myDelayFactor seconds, so with a factor of 500 a call
        // comes within about 8 minutes.
        long t = (long) (myDelayFactor * 1000 * Math.random());
        float r = (float) Math.random();
        // A single draw splits the calls as 30% goose, 30% heron and 40% crane.
        if (r < .3) {
            int index = RandomUtils.randomInt(1, 3);
            name = "goose-" + SoundNames.formatIndex(index);
        } else if (r < .6) {
            int index = RandomUtils.randomInt(1, 3);
            name = "heron-" + SoundNames.formatIndex(index);
        } else if (r < 1) {
            name = "crane";
        } else {
            name = null;
        }
        myPendingEvent = new SoundEvent(t) {
            @Override
            public void run(boolean cancelled) {
                myPendingEvent = null;
                if (cancelled) return;

                float panning = RandomUtils.randomRange(-1, 1);

                // Volume is 0.01 to 0.06, times 4, giving 0.04 to 0.24.
                double rawVolume = (Math.random() * 0.05 + 0.01);
                float volume = (float) (rawVolume * 4);

                pool.play("yolib/" + name, volume, panning, 0);

                scheduleSound();
            }
        };
        this.soundContext.scheduler.schedule(myPendingEvent);
    }

    public void update() {
        // Children are updated first on each call, even when this controller's own factor is
        // unchanged.
        myFrogController.update();
        myDuckController.update();

        float f = Float.NaN;

        SoundContext context = soundContext;
        if (!context.isSilent()
                && !Double.isNaN(context.sunElevation)
                && (context.sunElevation > 0)) {
            // Elevation 0 to 8 maps to 10 to 1, times 50. For example, elevation 4 gives 5.5 × 50
            // = 275 s.
            f = 50 * (float) Easing.interpolate((float) soundContext.sunElevation, 0, 8, 10, 1);
        }
        // NaN never equals NaN, so in darkness this check passes each call but only cancels, never
        // schedules.
        if (myDelayFactor == f) return;
        myDelayFactor = f;

        if (myPendingEvent != null) {
            soundContext.scheduler.cancel(myPendingEvent);
        }
        if (!Float.isNaN(f)) {
            scheduleSound();
        }
    }
}
