/*
 * Plays the pond landscape's sounds: season, ambient, pond and water controllers plus a looping
 * brook sound, all built on one shared SoundContext. The constructor wires everything, start
 * subscribes to the host's change events and runs a first update, and dispose unsubscribes and
 * then releases the season system and the context. Each update refreshes the context before
 * anything else, so the brook check reads a current temperature.
 */
package app.landscape;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import wind.SeasonController;
import audio.SoundSettings;
import app.sound.PoolSound;
import app.sound.SoundManager;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.sound.AmbientSoundController;
import yo.lib.mp.gl.sound.SeasonSoundSystem;
import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.gl.sound.WaterSoundController;
import yo.lib.sound.PondSoundController;

public class PondAmbience {

	private LandscapeContext host;

	private SoundContext soundGroup;
	private SeasonSoundSystem pondSystem;
	private AmbientSoundController ambientSound;
	private PondSoundController pondController;
	private WaterSoundController waterSound;
	private PoolSound brookSound;

	/**
	 * Kept in a field so the same listener instance can later be removed in dispose.
	 */
	private EventListener<Event> listener = (e) -> {
		onSoundEvent((DataEvent) e);
	};

	public PondAmbience(LandscapeContext host, SeasonController sound) {
		this.host = host;

		SoundManager soundManager = host.soundManager;
		soundGroup = new SoundContext(soundManager, host);
		SoundSettings settings = new SoundSettings();
		soundGroup.settings = settings;

		pondSystem = new SeasonSoundSystem(soundGroup, sound);
		ambientSound = new AmbientSoundController(soundGroup);
		pondController = new PondSoundController(soundGroup);
		waterSound = new WaterSoundController(soundGroup);

		brookSound = new PoolSound(soundManager, "yolib/brook_loop_1.ogg");
		brookSound.loop = -1;
		soundGroup.add(brookSound);
	}

	private void onSoundEvent(DataEvent event) {
		// Only full, weather or light changes cause an update; any other delta is ignored.
		LandscapeContextDelta landscapeContext = (LandscapeContextDelta) event.data;
		if (landscapeContext.all || landscapeContext.weather) {
			updateSounds();
		} else if (landscapeContext.light) {
			updateSounds();
		}
	}

	private void updateSounds() {
		SoundContext context = soundGroup;
		context.update();
		pondSystem.update();

		PoolSound poolSound = brookSound;
		// A NaN temperature, or anything above -2, leaves the brook audible at level 1; e.g. -5
		// becomes NaN, which mutes it.
		float spotVolume = context.temperature;
		// The brook stays silent at or below -2
		if (!Float.isNaN(spotVolume) && !(spotVolume > -2.0f)) {
			spotVolume = Float.NaN;
		} else {
			spotVolume = 1;
		}

		boolean audible = !Float.isNaN(spotVolume);
		poolSound.setAudible(audible);
		if (audible) {
			poolSound.setPan(1.0f);
			// At level 1 the volume is 1 * 0.2 * 4 = 0.8, panned fully to one side.
			poolSound.setVolume(spotVolume * 0.2f * 4.0f);
		}

		ambientSound.update();
		pondController.update();
		waterSound.update();
	}

	/**
	 * Call at most once, since pondSystem and soundGroup are nulled afterwards and setPlaying or
	 * an update would then find no context.
	 */
	public void dispose() {
		host.onChange.remove(listener);
		pondSystem.dispose();
		pondSystem = null;
		soundGroup.dispose();
		soundGroup = null;
	}

	public void setPlaying(boolean play) {
		soundGroup.setPlay(play);
	}

	/**
	 * Call after construction; the immediate update sets the brook state without waiting for the
	 * first change event.
	 */
	public void start() {
		host.onChange.add(listener);
		updateSounds();
	}
}
