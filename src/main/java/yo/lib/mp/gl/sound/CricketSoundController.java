package yo.lib.mp.gl.sound;

import app.sound.PoolSound;
import tween.Easing;

/**
 * Crickets chirping in the grass on warm evenings and nights: a loop that fades in as the sun
 * goes down, silent in the rain and when it is cool.
 */
public class CricketSoundController extends SoundController {
    /** Degrees Celsius below which crickets keep still. */
    private static final float MIN_TEMPERATURE = 12f;
    private final PoolSound crickets;

    public CricketSoundController(SoundContext soundContext) {
        super(soundContext);
        crickets = new PoolSound(soundContext.soundManager, "yolib/crickets_loop");
        soundContext.add(crickets);
    }

    @Override
    public void update() {
        double elevation = soundContext.sunElevation;
        // An unknown elevation gives 0, so there are no crickets. Otherwise dusk grows from 0,
        // with the sun at 4 degrees, to 1, with the sun at -4.
        float dusk = Double.isNaN(elevation) ? 0f : Easing.interpolate((float) elevation, 4f, -4f, 0f, 1f);
        float temperature = soundContext.temperature;
        // An unknown temperature (NaN) counts as cool.
        boolean warm = !Float.isNaN(temperature) && temperature >= MIN_TEMPERATURE;
        crickets.setAudible(dusk > 0f && warm && soundContext.rainIntensity == null);
        // Full dusk gives volume 0.5.
        crickets.setVolume(0.5f * dusk);
    }
}
