/*
 * Shades a landscape shadow object by the context colour transform at the part's distance, and
 * sets its opacity from the light's lightness. It refreshes on attach and when the light or the
 * whole context changes.
 */
package yo.lib.gl.stage.landscape.parts;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapeContext;

import rs.lib.mp.color.Hsl;
import rs.lib.mp.pixi.DisplayObjectContainer;

import tween.Easing;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class ShadowPart extends LandscapePart {
	/**
	 * Scratch HSL value reused by each update to hold the converted light colour.
	 */
	private Hsl myTempHsl = new Hsl();
	public ShadowPart(String landscapePartName, float distance){
		super(landscapePartName);
		setDistance(distance);
	}

	private void update() {
		context.computeColorTransform(dob.requestColorTransform(), getDistance());
		dob.applyColorTransform();
		rs.lib.mp.color.ColorConverter.rgbToHsl(context.light.getColor(), myTempHsl);
		// Shadow fades out as the light gets darker
		float shadowAlpha = Easing.interpolate(myTempHsl.getLightness(), 0.7f, 0.4f, 1, 0) * 0.72f;
		// Alpha is 0.72 when lightness is 0.7 and 0 when it is 0.4, so 0.72 is the highest value
		// at the 0.7 end.
		dob.setAlpha(shadowAlpha);
	}

	@Override
	protected void doAttach() {
		// The cast requires the shadow object to be a container; it is made non-interactive right
		// after the first update.
		update();
		((DisplayObjectContainer)dob).setInteractive(false);
	}

	@Override
	protected void doLandscapeContextChange(LandscapeContextDelta lc) {
		boolean affected = lc.all || lc.light;
		if(!affected)return;
		update();
	}

	@Override
	protected void doDetach() {
	}

}
