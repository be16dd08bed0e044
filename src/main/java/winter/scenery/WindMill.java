/*
 * Spins a windmill wheel at a rate set by the wind and tints it for the light at the mill's
 * distance. Attaching finds the wheel by name, registers a tick listener that adds speed times
 * elapsed seconds to its rotation, and then computes both speed and tint. Detaching removes the
 * listener. Context changes redo both speed and tint, or only the tint.
 */
package winter.scenery;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class WindMill extends LandscapePart {
	private DisplayObject wheel;
	private EventListener rotationListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			float seconds = WindMill.this.getContext().ticker.deltaMs / 1000.0F;
			float angle = WindMill.this.rotationSpeed * seconds;
			WindMill.this.wheel.setRotation(WindMill.this.wheel.getRotation() + angle);
		}
	};
	private float baseHeight = 0.0F;
	private float rotationSpeed = 0.0F;
	private float[] transform;

	public WindMill(String name, float distance) {
		super(name);
		this.transform = ColorUtils.newColorTransform();
		this.baseHeight = distance;
		this.add(new SpritePart("house", distance));
	}

	private void update() {
		float windSpeed = this.context.getWindSpeed();
		// Speed grows with the square of the wind speed and follows the wind's direction
		this.rotationSpeed = (float)(windSpeed * windSpeed * Math.PI / 180.0D);
		// Squaring drops the sign, so it is restored here: a wind of 3 gives 9·π/180 ≈ 0.157, and
		// a wind of -3 gives -0.157.
		if (windSpeed < 0.0F) {
			this.rotationSpeed = -this.rotationSpeed;
		}

		this.updateLight();
	}

	private void updateLight() {
		this.context.computeColorTransform(this.transform, this.baseHeight);
		DisplayUtil.applyColorTransform(this.wheel, this.transform);
	}

	@Override
	protected void doAttach() {
		this.getContext().ticker.onTick.add(this.rotationListener);
		this.wheel = this.getContainer().getChildByNameOrNull("wheel");
		this.update();
	}

	@Override
	protected void doDetach() {
		// The listener is removed first, so no later tick reads the wheel after it is cleared.
		this.getContext().ticker.onTick.remove(this.rotationListener);
		this.wheel = null;
	}

	@Override
	protected void doLandscapeContextChange(LandscapeContextDelta change) {
		// Any change that is neither full nor wind refreshes only the tint, and only when light
		// changed.
		if (!change.all && !change.wind) {
			if (change.light) {
				this.updateLight();
			}

		} else {
			this.update();
		}
	}
}
