package yo.lib.mp.gl.sound;

import app.sound.PoolSound;

/**
 * The water of a pond lapping at its shore: a loop that is silent while the water is frozen
 * (below zero) and louder in the rain.
 */
public class WaterSoundController extends SoundController {
    private final PoolSound water;

    public WaterSoundController(SoundContext soundContext) {
        super(soundContext);
        water = new PoolSound(soundContext.soundManager, "yolib/pond_water_loop");
        soundContext.add(water);
    }

    @Override
    public void update() {
        float temperature = soundContext.temperature;
        // An unknown temperature (NaN) counts as unfrozen.
        boolean frozen = !Float.isNaN(temperature) && temperature < 0;
        water.setAudible(!frozen);
        // Any rain doubles the volume, whatever its intensity.
        water.setVolume(soundContext.rainIntensity == null ? 0.3f : 0.6f);
    }
}
