package yo.lib.mp.gl.sound;

import java.util.ArrayList;
import java.util.List;

import app.sound.PoolSoundManager;
import app.sound.AudioTrack;
import app.sound.SoundBase;
import app.sound.SoundManager;
import audio.SoundSettings;
import core.Dispatcher;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import sound.NullSoundProvider;
import yo.lib.mp.model.weather.part.Precipitation;

/**
 * What a landscape's sounds hear of its world (the temperature, the sun's elevation, the rain)
 * and the sounds themselves: its loops, started and paused together, and a pool for short sounds.
 */
public class SoundContext {
    public final SoundManager soundManager;
    public final LandscapeContext host;
    public final PoolSoundManager pool;
    /**
     * NaN until the first reading, or when the weather has no value.
     */
    public float temperature = Float.NaN;
    public double sunElevation = Double.NaN;
    /** Null when it does not rain, else the rain's intensity ("light", ...). */
    public String rainIntensity;
    private final List<SoundBase> sounds = new ArrayList<>();
    private final List<AudioTrack> tracks = new ArrayList<>();
    /** What refreshes the sounds from the world after a change, when the owner does not. */
    public NullSoundProvider provider;
    /**
     * Each sound added later starts in this state.
     */
    private boolean play;
    /** Whether the landscape's sound option allows sound; null allows it. */
    public SoundSettings settings;
    /** Whether the sun has climbed since the reading before. */
    public boolean isSunRising;
    /** Runs the context's timed sounds; an owner may give the context a scheduler of its own. */
    public SoundScheduler scheduler = new SoundScheduler();
    private final List<PoolSoundManager> pools = new ArrayList<>();

    public SoundContext(SoundManager soundManager, LandscapeContext host) {
        this.soundManager = soundManager;
        this.host = host;
        pool = new PoolSoundManager(soundManager);
        // Reads the world at once, so controllers made with this context see values from the
        // start.
        update();
    }

    /** A loop that plays while the context plays. */
    public void add(SoundBase sound) {
        sounds.add(sound);
        // A sound added after setPlay takes the current play state.
        sound.setPlay(play);
    }

    /** Reads the landscape's world again. */
    public void update() {
        temperature = host.getWeather().temperature.getValue();
        double elevation = host.getSunElevation();
        // Rising is true when the elevation grew since the last reading. It stays as it was while
        // the elevation is unchanged. It is false on the first reading (previous NaN) and whenever
        // the new elevation is NaN.
        isSunRising = !Double.isNaN(sunElevation) && elevation > sunElevation
                || isSunRising && elevation == sunElevation;
        sunElevation = elevation;
        Precipitation precipitation = host.getWeather().sky.precipitation;
        String intensity = precipitation.intensity;
        // Rain with no intensity counts as "regular". Precipitation that is not rain gives null,
        // like no precipitation.
        rainIntensity = !precipitation.isRain() ? null : intensity != null ? intensity : "regular";
    }

    /** A streamed loop: its owner starts it, and it is heard while the context plays. */
    public void add(AudioTrack track) {
        tracks.add(track);
        track.setAudible(play);
    }

    public void setPlay(boolean play) {
        this.play = play;
        for (SoundBase sound : sounds) sound.setPlay(play);
        for (AudioTrack track : tracks) track.setAudible(play);
    }

    /** Whether the landscape plays no sound: its sound option is off. */
    public boolean isSilent() {
        // Null settings allow sound.
        return settings != null && !settings.isEnabled();
    }

    /** A pool of short sounds that a controller of this context plays; stopped on dispose. */
    public void addPool(PoolSoundManager pool) {
        pools.add(pool);
    }

    public void dispose() {
        // Cancelled events are told so before the sounds are disposed. Cancelling runs them with
        // cancelled true.
        scheduler.cancelAll();
        for (SoundBase sound : sounds) sound.dispose();
        sounds.clear();
        for (AudioTrack track : tracks) track.dispose();
        tracks.clear();
        // the pool is stopped on the thread that it plays on
        Dispatcher.getThread().post(pool::stop);
        // The added pools are stopped the same way as the main pool, on the dispatcher's thread.
        for (PoolSoundManager added : pools) Dispatcher.getThread().post(added::stop);
        pools.clear();
    }
}
