package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import timer.DelayTimer;

/**
 * Plays a movie clip's frames at its own delay, from the start again after the last one when it
 * loops; the delay may change while it plays.
 */
public class MovieClipPlayer {
	private final TextureMovieClip clip;
	private boolean loop;
	private boolean play;
	/**
	 * 42 ms a frame until setFrameDelay is called, about 24 frames a second.
	 */
	private final DelayTimer timer = new DelayTimer(42);
	private final EventListener<Event> tick = e -> nextFrame();

	public MovieClipPlayer(TextureMovieClip clip) {
		this.clip = clip;
		timer.onTick.add(tick);
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/** Milliseconds a frame shows. */
	public void setFrameDelay(int delay) {
		// A delay under 1 ms is raised to 1, so 0 or a negative value still ticks.
		timer.setDelay(Math.max(1, delay));
	}

	public void setPlay(boolean play) {
		if (this.play == play) return;
		this.play = play;
		timer.setRunning(play);
	}

	public void dispose() {
		timer.dispose();
	}

	private void nextFrame() {
		int next = clip.getCurrentFrame() + 1;
		if (next >= clip.getTotalFrames()) {
			if (!loop) {
				// A clip that does not loop stops and stays on its last frame.
				setPlay(false);
				return;
			}
			next = 0;
		}
		clip.gotoAndStop(next);
	}
}
