package yo.lib.mp.gl.sound;

import random.RandomUtils;

/**
 * Songbirds calling one at a time from random places while the sun is up, most often around
 * sunrise; quiet in the rain and in hard frost.
 */
public class BirdMultiSoundController extends SoundController {
    private static final int SOUND_COUNT = 5;
    private SoundEvent pendingEvent;
    /** Seconds that a wait lasts at most; NaN while the birds are quiet. */
    private float delayFactor = Float.NaN;

    public BirdMultiSoundController(SoundContext soundContext) {
        super(soundContext);
    }

    @Override
    public void update() {
        double elevation = soundContext.sunElevation;
        float delay = Float.NaN;
        // An unknown sun elevation (NaN) counts as day, so the birds still sing when the sun's
        // position is not known. They start at -2 degrees, a little before sunrise.
        boolean day = Double.isNaN(elevation) || elevation > -2;
        boolean frost = soundContext.temperature < -10;
        if (!soundContext.isSilent() && day && soundContext.rainIntensity == null && !frost) {
            // the dawn chorus
            delay = soundContext.isSunRising && elevation < 10 ? 4 : 15;
        }
        // Only a change in the wait length reschedules. Float.compare treats NaN as equal to NaN,
        // so a quiet context stays quiet and an unchanged one keeps its pending event.
        if (Float.compare(delay, delayFactor) == 0) return;
        delayFactor = delay;
        // Cancelling runs the event with cancelled true, which clears pendingEvent.
        if (pendingEvent != null) soundContext.scheduler.cancel(pendingEvent);
        if (!Float.isNaN(delay)) scheduleSound();
    }

    private void scheduleSound() {
        // The wait is random between 0 and delayFactor seconds: a factor of 4 gives 0 to 4000 ms.
        long t = (long) (delayFactor * 1000 * Math.random());
        pendingEvent = new SoundEvent(t) {
            @Override
            public void run(boolean cancelled) {
                pendingEvent = null;
                if (cancelled) return;
                // The number is formatted with two digits: 3 gives "bird-03".
                String name = "bird-" + SoundNames.formatIndex(RandomUtils.randomInt(1, SOUND_COUNT + 1));
                pool.play("yolib/" + name, RandomUtils.randomRange(0.1f, 0.4f), RandomUtils.randomRange(-1f, 1f), 0);
                // Each call schedules the next one, so the chain runs until update cancels it.
                scheduleSound();
            }
        };
        soundContext.scheduler.schedule(pendingEvent);
    }
}
