package yo.lib.mp.gl.sound;

import app.sound.PoolSound;
import rs.lib.mp.event.EventListener;
import wind.SeasonController;

/**
 * The wind of the season heard over a landscape: a loop whose volume follows the landscape's wind
 * model, silent in light air and louder over the winter's bare land. Played with its sound context.
 */
public class SeasonSoundSystem {
    /** Metres a second below which the wind is not heard. */
    private static final float CALM = 2f;
    /**
     * Metres a second at which the wind reaches full volume: 7.5 m/s gives 0.5.
     */
    private static final float GALE = 15f;
    private final SoundContext soundContext;
    private final SeasonController windModel;
    private final PoolSound wind;
    /**
     * Kept in a field so that dispose removes the same listener that was added.
     */
    private final EventListener<Object> windListener = e -> update();
    /** False keeps the wind silent whatever it does. */
    public boolean enabled = true;

    public SeasonSoundSystem(SoundContext soundContext, SeasonController windModel) {
        this.soundContext = soundContext;
        this.windModel = windModel;
        wind = new PoolSound(soundContext.soundManager, "yolib/wind_loop");
        soundContext.add(wind);
        windModel.onChange.add(windListener);
    }

    public void update() {
        float speed = windModel.getSpeed();
        // enabled is read only here, so changing it takes effect on the next update.
        wind.setAudible(enabled && speed > CALM);
        float volume = Math.min(1f, speed / GALE);
        // no leaves to soften it in winter
        if (soundContext.host.isWinter()) volume = Math.min(1f, volume * 1.5f);
        wind.setVolume(volume);
    }

    public void dispose() {
        // Only the listener is removed; the loop belongs to the context, which disposes it.
        windModel.onChange.remove(windListener);
    }
}
