package buildings;

import java.util.ArrayList;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.GlStage;

import yo.lib.gl.effects.building.Building;
import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Landscape part for the airport's own buildings in "buildings_mc", nearer than the town: the
 * terminal (b1_mc, offices), the control tower (b2_mc, lit round the clock) and the hotel (b3_mc,
 * homes). Each gets a window-light sheet lit by the hour; its body, lamps (lights_mc, shown at
 * night) and snow (snow_mc) are coloured at the part's distance, like the town's.
 */
public class BuildingsPart extends LandscapePart {
	/**
	 * NAMES, TYPES and GRIDS are read by the same index and must stay the same length and order.
	 */
	private static final String[] NAMES = {"b1_mc", "b2_mc", "b3_mc"};
	private static final int[] TYPES = {BuildingLights.TYPE_BUSINESS, BuildingLights.TYPE_DUTY, BuildingLights.TYPE_LIVING};
	/**
	 * Each building's window grid in vector units, from its body's top left: rows, rooms a row,
	 * windows a room, left, top, window step x, row step y, window width, window height.
	 */
	private static final float[][] GRIDS = {
		{2, 8, 2, 4, 6, 9, 14, 7, 8},
		{2, 2, 1, 3, 4, 9, 10, 6, 6},
		{5, 6, 1, 4, 5, 10, 12, 6, 7},
	};

	private ArrayList<Building> buildings = new ArrayList<>();
	private ArrayList<DisplayObject> lightClips = new ArrayList<>();
	private ArrayList<DisplayObject> snowClips = new ArrayList<>();

	public BuildingsPart() {
		super("buildings_mc");
	}

	private void buildBuilding(int index) {
		DisplayObject body = this.getContainer().getChildByNameOrNull(NAMES[index]);
		if (body == null) {
			// A missing building is skipped, so the lists can hold fewer entries than NAMES.
			return;
		}
		if (body instanceof DisplayObjectContainer) {
			DisplayObjectContainer clip = (DisplayObjectContainer) body;
			DisplayObject lightsClip = clip.getChildByNameOrNull("lights_mc");
			if (lightsClip != null) {
				this.lightClips.add(lightsClip);
			}
			DisplayObject snowClip = clip.getChildByNameOrNull("snow_mc");
			if (snowClip != null) {
				this.snowClips.add(snowClip);
			}
			DisplayObject bodyClip = clip.getChildByNameOrNull("body_mc");
			if (bodyClip != null) {
				// When present, body_mc is what gets coloured and carries the lights. Otherwise it
				// is the whole clip.
				body = bodyClip;
			}
		}

		float sx = this.getVectorScale();
		float[] g = GRIDS[index];
		int rows = (int) g[0];
		int rooms = (int) g[1];
		int roomWindows = (int) g[2];
		// Window count = rows × rooms × windows per room: 2×8×2 = 32 for the terminal, 2×2×1 = 4
		// for the tower, 5×6×1 = 30 for the hotel.
		BuildingLights lights = new BuildingLights(rows * rooms * roomWindows);
		lights.name = "Airport " + (index + 1);
		lights.type = TYPES[index];
		BuildingWindowSheet ws = lights.windowSheet;
		ws.name = lights.name;
		for (int row = 0; row < rows; ++row) {
			float y = (g[4] + row * g[6]) * sx;
			for (int room = 0; room < rooms; ++room) {
				++ws.currentRoomCount;
				// One colour per room, so a room's windows light alike.
				int color = lights.type == BuildingLights.TYPE_BUSINESS ? BlFactory.randomiseBusinessWindowColor()
					: lights.type == BuildingLights.TYPE_DUTY ? BlFactory.randomiseDutyWindowColor()
					: BlFactory.randomiseLivingWindowColor();
				for (int w = 0; w < roomWindows; ++w) {
					// Example for the terminal, room 1, window 1: x = (4 + (1×2 + 1) × 9) × sx =
					// 31 × sx. Row 1 gives y = (6 + 14) × sx = 20 × sx.
					float x = (g[3] + (room * roomWindows + w) * g[5]) * sx;
					ws.addWindow(color, x, y, g[7] * sx, g[8] * sx);
				}
			}
		}
		Building b = new Building(body, lights);
		this.buildings.add(b);
		// Completed only after every window is added.
		ws.complete();
		// A new building takes the current play state, moment and place, so it matches without
		// waiting for a context change.
		lights.setPlay(this.isPlay());
		lights.setMoment(this.context.getMoment());
		lights.setLocationInfo(this.context.getLocation().getInfo());
	}

	private void update() {
		for (Building b : this.buildings) {
			b.lights.setMoment(this.context.getMoment());
			b.lights.setLocationInfo(this.context.getLocation().getInfo());
		}
		this.updateLight();
	}

	/** The bodies at the part's distance, windows and lamps as light at that distance, the snow last. */
	private void updateLight() {
		float distance = this.getParallaxDistance();
		boolean isOn = this.context.light.isOn();
		// One shared temp transform is rewritten by each compute call. Each pass must finish
		// applying before the next compute overwrites it.
		float[] ct = GlStage.Companion.getCurrentStage().getTempColorTransform();
		this.context.computeColorTransform(ct, distance);
		for (Building b : this.buildings) {
			DisplayUtil.applyColorTransform(b.dob, ct);
		}
		this.context.computeColorTransform(ct, distance, "light");
		for (Building b : this.buildings) {
			b.lights.updateAirColorTransform(ct);
		}
		for (DisplayObject lightClip : this.lightClips) {
			// Lamps are hidden while the light is off, and only shown lamps are coloured.
			lightClip.setVisible(isOn);
			if (isOn) {
				DisplayUtil.applyColorTransform(lightClip, ct);
			}
		}
		this.context.computeColorTransform(ct, distance, "snow");
		for (DisplayObject snowClip : this.snowClips) {
			DisplayUtil.applyColorTransform(snowClip, ct);
		}
	}

	@Override
	protected void doAttach() {
		for (int i = 0; i < NAMES.length; ++i) {
			this.buildBuilding(i);
		}
		this.update();
	}

	@Override
	protected void doDetach() {
		for (Building b : this.buildings) {
			b.dispose();
		}
		// Fresh lists, so the next attach rebuilds every building from the container.
		this.buildings = new ArrayList<>();
		this.lightClips = new ArrayList<>();
		this.snowClips = new ArrayList<>();
	}

	@Override
	protected void doLandscapeContextChange(LandscapeContextDelta delta) {
		// A full change re-reads moment and place. A light-only change just recolours.
		if (delta.all) {
			this.update();
		} else if (delta.light) {
			this.updateLight();
		}
	}

	@Override
	protected void doPlay(boolean play) {
		for (Building b : this.buildings) {
			b.lights.setPlay(play);
		}
	}
}
