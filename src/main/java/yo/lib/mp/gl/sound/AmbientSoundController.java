package yo.lib.mp.gl.sound;

import app.sound.PoolSound;
import tween.Easing;

/**
 * The air of the countryside: birds by day (not in the rain), crickets on warm nights, each a
 * loop that fades in and out around sunrise and sunset.
 */
public class AmbientSoundController extends SoundController {
    private final PoolSound day;
    private final PoolSound night;

    public AmbientSoundController(SoundContext soundContext) {
        super(soundContext);
        day = new PoolSound(soundContext.soundManager, "yolib/ambient_day_loop");
        night = new PoolSound(soundContext.soundManager, "yolib/ambient_night_loop");
        soundContext.add(day);
        soundContext.add(night);
    }

    @Override
    public void update() {
        double elevation = soundContext.sunElevation;
        // Runs from 0 at −6° to 1 at 6°. A NaN elevation counts as full day.
        float daylight = Double.isNaN(elevation) ? 1f : Easing.interpolate((float) elevation, -6f, 6f, 0f, 1f);
        // Day sound plays only with some daylight and no rain intensity at all.
        day.setAudible(daylight > 0f && soundContext.rainIntensity == null);
        day.setVolume(daylight);
        boolean warm = Float.isNaN(soundContext.temperature) || soundContext.temperature > 10f;
        // The night loop fades in as daylight fades, and only when warm: above 10 degrees, or with
        // the temperature unknown.
        night.setAudible(daylight < 1f && warm);
        night.setVolume(1f - daylight);
    }
}
