/*
 * Draws lit windows for the distant village at a fixed distance of 1500, taking positions from
 * WindowData. Attaching builds a BuildingLights sized for the entries used, fills and completes
 * its window sheet, and hands it time and place from the context. Detaching removes and disposes
 * it. Light changes retint the container and the lights' air colour, and full changes also reset
 * moment and location.
 */
package winter.scenery;

import rs.lib.mp.color.ColorUtils;
import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class WinterBuildingLights extends LandscapePart {
	private float scale;
	private BuildingLights lights;
	private BuildingWindowSheet windowSheet;
	private float[] airColor;

	public WinterBuildingLights(String name) {
		super(name);
		this.airColor = ColorUtils.newColorTransform();
	}

	private void addWindows() {
		this.scale = this.getVectorScale();
		double[] data = WindowData.windowData;
		int count = data.length / 4;

		// The first 21 entries are skipped
		for(int i = 21; i < count; ++i) {
			int offset = i * 4;
			double x = data[offset];
			float vectorScale = this.scale;
			float y = (float)(data[offset + 1] * vectorScale);
			float width = (float)(data[offset + 2] * vectorScale);
			float height = (float)(data[offset + 3] * vectorScale);
			int color = BlFactory.randomiseDistantWindowColor();
			// Width and height are rounded up after scaling. With a scale of 2, entry 21 (112.55,
			// 42.0, 0.8, 0.8) becomes a window at 225.1, 84 sized 2 by 2, with a random
			// distant-window colour.
			this.windowSheet.addWindow(color, (float)(x * vectorScale), y, (float)Math.ceil(width), (float)Math.ceil(height));
			++this.windowSheet.currentRoomCount;
		}

	}

	private void update() {
		this.lights.setMoment(this.context.getMoment());
		this.lights.setLocationInfo(this.context.getLocation().getInfo());
		this.updateLight();
	}

	private void updateLight() {
		// Snow tint is used only when the season id is exactly winter, and every other season
		// takes the ground tint.
		boolean isWinter = this.context.getSeasonId().equals("winter");
		this.setDistanceColorTransform(this.getContainer(), 1500.0F, isWinter ? "snow" : "ground");
		this.context.computeColorTransform(airColor, 1500.0F, "light");
		this.lights.updateAirColorTransform(airColor);
	}

	@Override
	protected void doAttach() {
		// Capacity matches the loop in addWindows, 54 − 21 = 33 windows. The sheet is filled and
		// completed before playback and the context data are applied.
		this.lights = new BuildingLights(WindowData.windowData.length / 4 - 21);
		this.windowSheet = this.lights.windowSheet;
		this.getContainer().addChild(this.lights);
		this.addWindows();
		this.windowSheet.complete();
		this.lights.setPlay(this.isPlay());
		this.update();
	}

	@Override
	protected void doDetach() {
		this.getContainer().removeChild(this.lights);
		this.lights.dispose();
		this.lights = null;
	}

	@Override
	protected void doLandscapeContextChange(LandscapeContextDelta change) {
		if (change.all) {
			this.update();
		} else if (change.light) {
			this.updateLight();
		}

	}

	@Override
	protected void doPlay(boolean play) {
		this.lights.setPlay(play);
	}
}
