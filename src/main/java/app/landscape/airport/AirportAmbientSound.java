/*
 * Plays one looping airport ambience track for a landscape and refreshes it whenever the landscape
 * context reports a weather, light or full change. The constructor wraps the landscape's sound
 * manager in a sound context with a null provider and registers the looping track. attach
 * subscribes to context changes and applies a first update, and dispose tears both down again.
 * setPlaying dereferences the sound context that dispose sets to null, so it is only valid before
 * dispose.
 */
package app.landscape.airport;

import sound.NullSoundProvider;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import app.sound.AudioTrack;
import app.sound.SoundManager;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DataEvent;
import yo.lib.mp.gl.sound.SoundContext;

public class AirportAmbientSound {

	private LandscapeContext context;
	private SoundContext sound;
	private AudioTrack ambientLoop;
	/**
	 * Kept in a field so that dispose removes the same listener instance that attach added.
	 */
	private EventListener<Event> momentListener = (event) -> this.onMomentChanged(event);

	public AirportAmbientSound(LandscapeContext landscapeContext) {
		SoundManager soundManager = landscapeContext.soundManager;
		this.sound = new SoundContext(soundManager, landscapeContext);
		this.sound.provider = new NullSoundProvider();
		this.context = landscapeContext;
		this.ambientLoop = AudioTrack.create(soundManager, "yolib/airport_ambient_loop_1");
		this.ambientLoop.setLooping(true);
		this.sound.add(this.ambientLoop);
	}

	private void onMomentChanged(Event event) {
		LandscapeContextDelta delta = (LandscapeContextDelta)((DataEvent)event).data;
		// Both branches run the same refresh, and a delta with none of these flags is ignored.
		if (delta.all || delta.weather) {
			this.updateAmbient();
		} else if (delta.light) {
			this.updateAmbient();
		}
	}

	private void updateAmbient() {
		// Volume is fixed at 1, so enabled is always true and the loop volume ends at 1 × 1.6 =
		// 1.6.
		float volume = 1;
		AudioTrack ambientLoop = this.ambientLoop;
		boolean enabled = !Float.isNaN(volume);
		ambientLoop.onPlayChanged(enabled);
		if (enabled) {
			ambientLoop.setVolume(volume * 1.6f);
		}

		this.sound.provider.update();
	}

	public void dispose() {
		this.sound.dispose();
		this.sound = null;
		this.context.onChange.remove(this.momentListener);
	}

	public void setPlaying(boolean b) {
		this.sound.setPlay(b);
	}

	public void attach() {
		if (this.sound == null) {
			return;
		}

		this.context.onChange.add(this.momentListener);
		this.updateAmbient();
	}

}
