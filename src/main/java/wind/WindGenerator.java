package wind;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import timer.DelayTimer;

/**
 * Gusts of a wind of a speed: its value is the speed times a gust factor that wanders within the
 * range, as fast as the variation lets it, and stays within the maximum speed. Each step of the
 * value is told on {@link #onChange} while the generator plays.
 */
public class WindGenerator {
	/** Milliseconds between two steps of the gusts. */
	private static final int STEP = 100;
	public final Signal<Object> onChange = new Signal<>();
	private float speed;
	/**
	 * NaN means there is no maximum.
	 */
	private float maxSpeed = Float.NaN;
	/** How far the gust factor may move in a second. */
	private float variation;
	/**
	 * A range from 1 to 1 keeps the factor at 1 until setRange is called.
	 */
	private Range range = new Range(1, 1);
	private float factor = 1;
	private float targetFactor = 1;
	private boolean play;
	private final DelayTimer timer = new DelayTimer(STEP);
	/**
	 * Each tick counts as 0.1 s of gust.
	 */
	private final EventListener<Event> tick = e -> step(STEP / 1000f);

	public WindGenerator() {
		timer.onTick.add(tick);
	}

	/** The wind of now: the speed with its gust, within the maximum speed; its sign is the speed's. */
	public float getValue() {
		float value = speed * factor;
		// The value is clamped both ways, so a negative speed is held at -maxSpeed.
		if (!Float.isNaN(maxSpeed)) value = Math.max(-maxSpeed, Math.min(maxSpeed, value));
		return value;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setVariation(float variation) {
		this.variation = variation;
	}

	/** The gust factor's bounds; the factor is brought within them at once. */
	public void setRange(Range range) {
		this.range = range;
		// The factor is clamped first, so it never starts outside the new bounds.
		factor = Math.max(range.min, Math.min(range.max, factor));
		targetFactor = pickTarget();
	}

	public boolean isPlay() {
		return play;
	}

	public void setPlay(boolean play) {
		// A repeated call with the same value does nothing.
		if (this.play == play) return;
		this.play = play;
		timer.setRunning(play);
	}

	public void dispose() {
		timer.dispose();
		// This removes every listener as well as stopping the timer.
		onChange.removeAll();
	}

	/** Moves the gust factor towards its target by what the variation allows in the time, a new target once there. */
	void step(float seconds) {
		// For example, a variation of 2 over 0.1 s moves the factor by at most 0.2.
		float maxStep = variation * seconds;
		float delta = targetFactor - factor;
		// Within reach, the factor lands exactly on the target, so it never goes past it; a
		// variation of 0 holds it still.
		if (Math.abs(delta) <= maxStep) {
			factor = targetFactor;
			targetFactor = pickTarget();
		} else {
			factor += Math.signum(delta) * maxStep;
		}
		// A step is told every time, even when the value did not change.
		onChange.dispatch(null);
	}

	private float pickTarget() {
		// The result is uniform in [min, max); equal bounds always give min.
		return range.min + (float) Math.random() * (range.max - range.min);
	}

	/** The bounds of the gust factor. */
	public static class Range {
		public final float min;
		public final float max;

		public Range(float min, float max) {
			this.min = min;
			this.max = max;
		}
	}
}
