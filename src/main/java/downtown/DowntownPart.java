/*
 * Lays out procedural window lights over four named downtown building clips and keeps their
 * colours in step with the landscape context. On attach, each builder looks up its building
 * container and collects any lights, neon and snow sub-clips into shared lists. It then fills a
 * BuildingWindowSheet with window rectangles grouped into rooms and registers the Building through
 * addBuilding. update then syncs moment, location and play state and recolours everything. Context
 * changes rerun the full or colour-only pass, play toggles go to each building's lights, and
 * detach disposes the buildings and replaces all four lists so a later attach starts empty.
 */
package downtown;

import app.util.UrlOpener;

import java.util.ArrayList;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.gl.display.TapListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.RsMotionEvent;

import yo.lib.gl.effects.building.Building;
import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class DowntownPart extends LandscapePart {
	private TapListener touchManager;
	/**
	 * Kept as a field so the one handler instance is what the touch manager attaches to the neon
	 * clip.
	 */
	private TapListener.MotionHandler neonClickHandler = event -> onNeonClick(event);
	/**
	 * These three clip lists are filled by the builders and read only by updateLight, which gives
	 * each list its own colour treatment.
	 */
	private ArrayList<DisplayObject> lightClips = new ArrayList();
	private ArrayList<DisplayObject> neonClips = new ArrayList();
	private ArrayList<DisplayObject> snowClips = new ArrayList();
	private ArrayList<Building> buildings = new ArrayList();

	public DowntownPart() {
		super("downtown_mc");
		touchManager = new TapListener();
		setParallaxDistance(1000.0F);
	}

	/**
	 * Completes the window sheet before the lights first get play, moment and location, so every
	 * builder adds all its windows first and calls this last.
	 */
	private void addBuilding(Building b) {
		this.buildings.add(b);
		BuildingLights bl = b.lights;
		BuildingWindowSheet ws = bl.windowSheet;
		ws.complete();
		bl.setPlay(this.isPlay());
		bl.setMoment(this.context.getMoment());
		bl.setLocationInfo(this.context.getLocation().getInfo());
	}

	/**
	 * If b4_mc is a container, its neon_mc gets a tap listener and its lights_mc is collected. Its
	 * snow_mc is collected only when body_mc exists, and body_mc, possibly null, becomes the body.
	 * Otherwise the looked-up object is used as the body unchanged.
	 */
	private void buildBuilding4() {
		DisplayObjectContainer container = this.getContainer();
		DisplayObject bodyClip = container.getChildByNameOrNull("b4_mc");
		if (bodyClip instanceof DisplayObjectContainer) {
			DisplayObjectContainer clip = (DisplayObjectContainer)bodyClip;
			DisplayObjectContainer neonClip = (DisplayObjectContainer)(clip.getChildByNameOrNull("neon_mc"));
			this.addNeonListener(neonClip);
			DisplayObject lightsClip = clip.getChildByNameOrNull("lights_mc");
			if (lightsClip != null) {
				this.lightClips.add(lightsClip);
			}

			DisplayObject obj = clip.getChildByNameOrNull("body_mc");
			if (obj != null) {
				DisplayObject snowClip = clip.getChildByNameOrNull("snow_mc");
				if (snowClip != null) {
					this.snowClips.add(snowClip);
				}
			}

			bodyClip = obj;
		}

		float sx = this.getVectorScale();
		byte k = 51;
		byte type = 2;
		int key = k + 387;
		BuildingLights bl = new BuildingLights(key);
		BuildingWindowSheet ws = bl.windowSheet;
		String name = "Downtown 4";
		bl.name = name;
		name = "Downtown 4";
		ws.name = name;
		bl.type = type;
		Building b = new Building(bodyClip, bl);
		// Each room is two windows sharing one random colour, so a floor's lit pattern changes
		// room by room rather than window by window.
		float roomWidth = 4.45F * sx;
		float roomHeight = 4.65F * sx;
		float w = roomWidth;
		float h = roomHeight;
		float y = 20.45F * sx;

		// 23 floors of ten rooms: nine rooms of two windows plus one single window at 102.15,
		// giving 19 windows and 10 room counts per floor, 437 windows and 230 rooms in all.
		for(int i = 0; i < 23; ++i) {
			++ws.currentRoomCount;
			int color = BlFactory.randomiseBusinessWindowColor();
			float x = 2.7F * sx;
			ws.addWindow(color, x, y, w, h);
			ws.addWindow(color, x + 5.85F * sx, y, w, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 14.4F * sx;
			ws.addWindow(color, x, y, w, h);
			ws.addWindow(color, x + 5.85F * sx, y, w, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 26.05F * sx;
			ws.addWindow(color, x, y, w, h);
			ws.addWindow(color, x + 5.85F * sx, y, w, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 37.7F * sx;
			ws.addWindow(color, x, y, w, h);
			ws.addWindow(color, x + 5.85F * sx, y, w, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 49.35F * sx;
			ws.addWindow(color, x, y, w, h);
			// The fifth room's second window is narrower, 2.65 rather than 4.45 scaled units.
			ws.addWindow(color, x + 5.85F * sx, y, 2.65F * sx, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 59.45F * sx;
			ws.addWindow(color, x, y, w, h);
			ws.addWindow(color, x + 5.15F * sx, y, w, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 70.1F * sx;
			ws.addWindow(color, x, y, w, h);
			ws.addWindow(color, x + 5.15F * sx, y, w, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 80.8F * sx;
			ws.addWindow(color, x, y, w, h);
			ws.addWindow(color, x + 5.15F * sx, y, w, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 91.5F * sx;
			ws.addWindow(color, x, y, w, h);
			ws.addWindow(color, x + 5.15F * sx, y, w, h);
			++ws.currentRoomCount;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 102.15F * sx;
			ws.addWindow(color, x, y, w, h);
			// After floors 19 and 21 the step is 8.55 − 1.5 = 7.05 scaled units instead of 8.55.
			// With sx = 1, floor 0 sits at y 20.45 and floor 1 at 29.0.
			if (i == 19 || i == 21) {
				y -= 1.5F * sx;
			}

			y += 8.55F * sx;
		}

		this.addBuilding(b);
	}

	private void buildBuilding5() {
		DisplayObjectContainer container = this.getContainer();
		DisplayObject bodyClip = container.getChildByNameOrNull("b5_mc");
		// Lights and snow clips are gathered only when body_mc exists, and the body becomes
		// body_mc even when it is null.
		if (bodyClip instanceof DisplayObjectContainer) {
			DisplayObjectContainer clip = (DisplayObjectContainer)bodyClip;
			DisplayObject obj = clip.getChildByNameOrNull("body_mc");
			if (obj != null) {
				DisplayObject lightsClip = clip.getChildByNameOrNull("lights_mc");
				if (lightsClip != null) {
					this.lightClips.add(lightsClip);
				}

				DisplayObject snowClip = clip.getChildByNameOrNull("snow_mc");
				if (snowClip != null) {
					this.snowClips.add(snowClip);
				}
			}

			bodyClip = obj;
		}

		float sx = this.getVectorScale();
		byte wallColor = 55;
		byte type = 2;
		int wallType = wallColor + 228;
		BuildingLights lights = new BuildingLights(wallType);
		BuildingWindowSheet ws = lights.windowSheet;
		String name = "Downtown 5";
		lights.name = name;
		name = "Downtown 5";
		ws.name = name;
		lights.type = type;
		Building b = new Building(bodyClip, lights);
		float roomWidth = 11.45F * sx;
		float roomHeight = 7.25F * sx;
		// The five narrow left windows take roomHeight (7.25 sx) as their width, while h (4.65 sx)
		// is the height of every window here.
		float w = roomHeight;
		float h = 4.65F * sx;
		float roomSep = 8.95F * sx;
		float y = 43.7F * sx;

		// 26 floors, each stepping 7 scaled units. The five left windows and the wide one at 46.65
		// share one colour and one room. The next room holds windows at 61.65 and 74.7.
		for(int i = 0; i < 26; ++i) {
			int color = BlFactory.randomiseBusinessWindowColor();
			++ws.currentRoomCount;
			float x = 0.0F;

			// x starts at 0 and steps 8.95 sx, so with sx = 1 windows land at 1.9, 10.85, 19.8,
			// 28.75 and 37.7.
			for(int r = 0; r < 5; ++r) {
				ws.addWindow(color, x + 1.9F * sx, y, w, h);
				x += roomSep;
			}

			x = 46.649998F * sx;
			ws.addWindow(color, x + 0.0F * sx, y, roomWidth, h);
			color = BlFactory.randomiseBusinessWindowColor();
			++ws.currentRoomCount;
			ws.addWindow(color, 61.65F * sx, y, roomWidth, h);
			ws.addWindow(color, 74.7F * sx, y, roomWidth, h);
			// Only floors 0–23 carry the two rightmost rooms, so the top two floors have two rooms
			// instead of four.
			if (i < 24) {
				color = BlFactory.randomiseBusinessWindowColor();
				++ws.currentRoomCount;
				ws.addWindow(color, 87.75F * sx, y, roomWidth, h);
				ws.addWindow(color, 100.8F * sx, y, roomWidth, h);
				color = BlFactory.randomiseBusinessWindowColor();
				++ws.currentRoomCount;
				ws.addWindow(color, 113.85F * sx, y, roomWidth, h);
			}

			// The step is computed in double and cast back to float.
			y = (float) (y + sx * 7.0);
		}

		this.addBuilding(b);
	}

	private void buildBuilding6() {
		DisplayObjectContainer container = this.getContainer();
		DisplayObject bodyClip = container.getChildByNameOrNull("b6_mc");
		if (bodyClip instanceof DisplayObjectContainer) {
			DisplayObjectContainer clip = (DisplayObjectContainer)bodyClip;
			DisplayObject obj = clip.getChildByNameOrNull("body_mc");
			if (obj != null) {
				DisplayObject snowClip = clip.getChildByNameOrNull("snow_mc");
				if (snowClip != null) {
					this.snowClips.add(snowClip);
				}

				// Unlike the other builders, the container itself stays the body when body_mc is
				// missing.
				bodyClip = obj;
			}
		}

		float sx = this.getVectorScale();
		byte sy = 55;
		byte type = 2;
		int key = sy + 74;
		BuildingLights lights = new BuildingLights(key);
		BuildingWindowSheet windowSheet = lights.windowSheet;
		String name = "Downtown 6";
		lights.name = name;
		name = "Downtown 6";
		windowSheet.name = name;
		lights.type = type;
		Building bl = new Building(bodyClip, lights);
		float w2 = 4.05F * sx;
		float w = 2.9F * sx;
		float h = 9.4F * sx;
		float h3 = 4.65F * sx;
		float y = 7.05F * sx;

		// 11 floors; each room gets a colour from the living or duty randomiser as called, and
		// windows 2.9 or 4.05 scaled units wide.
		for(int i = 0; i < 11; ++i) {
			// the first row has taller windows
			float hh = h3;
			// Row 0 uses height 9.4 sx; later rows use 4.65 sx.
			if (i == 0) {
				hh = h;
			}

			++windowSheet.currentRoomCount;
			int color = BlFactory.randomiseLivingWindowColor();
			float x = 4.45F * sx;
			windowSheet.addWindow(color, x + 0.0F * sx, y, w, hh);
			windowSheet.addWindow(color, 11.1F * sx, y, w, hh);
			++windowSheet.currentRoomCount;
			color = BlFactory.randomiseLivingWindowColor();
			x = 18.450001F * sx;
			windowSheet.addWindow(color, x + 0.0F * sx, y, w, hh);
			++windowSheet.currentRoomCount;
			color = BlFactory.randomiseDutyWindowColor();
			x = 31.05F * sx;
			windowSheet.addWindow(color, x + 0.0F * sx, y, w, hh);
			++windowSheet.currentRoomCount;
			color = BlFactory.randomiseDutyWindowColor();
			x = 76.35F * sx;
			windowSheet.addWindow(color, x + 0.0F * sx, y, w2, hh);
			++windowSheet.currentRoomCount;
			color = BlFactory.randomiseLivingWindowColor();
			x = 93.949997F * sx;
			windowSheet.addWindow(color, x + 0.0F * sx, y, w2, hh);
			++windowSheet.currentRoomCount;
			color = BlFactory.randomiseLivingWindowColor();
			x = 104.25F * sx;
			windowSheet.addWindow(color, x + 0.0F * sx, y, w2, hh);
			windowSheet.addWindow(color, 113.55F * sx, y, w2, hh);
			// Row 0 skips the four rightmost rooms from x 141.9 on, giving six rooms on row 0 and
			// ten on the others.
			if (i != 0) {
				++windowSheet.currentRoomCount;
				color = BlFactory.randomiseLivingWindowColor();
				x = 141.899994F * sx;
				windowSheet.addWindow(color, x + 0.0F * sx, y, w2, hh);
				++windowSheet.currentRoomCount;
				color = BlFactory.randomiseLivingWindowColor();
				x = 151.0F * sx;
				windowSheet.addWindow(color, x + 0.0F * sx, y, w2, hh);
				windowSheet.addWindow(color, 159.25F * sx, y, w2, hh);
				++windowSheet.currentRoomCount;
				color = BlFactory.randomiseDutyWindowColor();
				x = 170.75F * sx;
				windowSheet.addWindow(color, x + 0.0F * sx, y, w2, hh);
			}

			y += 9.95F * sx;
			// After row 0, y is set straight to 21.65 sx instead of 7.05 + 9.95 = 17.0. Later rows
			// then step 9.95 from there.
			if (i == 0) {
				y = 21.65F * sx;
			}
		}

		this.addBuilding(bl);
	}

	private void buildBuilding7() {
		DisplayObjectContainer container = this.getContainer();
		DisplayObject bodyClip = container.getChildByNameOrNull("b7_mc");
		if (bodyClip instanceof DisplayObjectContainer) {
			DisplayObjectContainer clip = (DisplayObjectContainer)bodyClip;
			// body_mc must be a TextureBitmap or absent, since it is cast before the null check.
			rs.lib.mp.pixi.TextureBitmap obj = (rs.lib.mp.pixi.TextureBitmap)(clip.getChildByNameOrNull("body_mc"));
			if (obj != null) {
				DisplayObject lightsClip = clip.getChildByNameOrNull("lights_mc");
				if (lightsClip != null) {
					this.lightClips.add(lightsClip);
				}

				DisplayObject snowClip = clip.getChildByNameOrNull("snow_mc");
				if (snowClip != null) {
					this.snowClips.add(snowClip);
				}

				bodyClip = obj;
			}
		}

		float sx = this.getVectorScale();
		byte k = 63;
		byte type = 2;
		int key = k + 191;
		BuildingLights lights = new BuildingLights(key);
		BuildingWindowSheet ws = lights.windowSheet;
		String name = "Downtown 7";
		lights.name = name;
		name = "Downtown 7";
		ws.name = name;
		lights.type = type;
		Building b = new Building(bodyClip, lights);
		float w = 6.05F * sx;
		float h = 5.7F * sx;
		float x1 = 3.45F * sx;
		float x2 = 49.75F * sx;
		float y = 14.3F * sx;

		// 23 floors of eleven single-window rooms, all 4 scaled units high, for 253 rooms. The
		// rows step 7 sx.
		for(int i = 0; i < 23; ++i) {
			float x = x1;

			int r;
			// Four left windows, 5.7 sx wide (the value held in h), start at 3.45 sx and step 10.2
			// sx.
			for(r = 0; (float)r < 4.0F; ++r) {
				++ws.currentRoomCount;
				int color = BlFactory.randomiseBusinessWindowColor();
				ws.addWindow(color, x, y, h, 4.0F * sx);
				x += 10.2F * sx;
			}

			x = x2;

			// Seven right windows, 6.05 sx wide, start at 49.75 sx and step 10.85 sx.
			for(r = 0; (float)r < 7.0F; ++r) {
				++ws.currentRoomCount;
				int color = BlFactory.randomiseBusinessWindowColor();
				ws.addWindow(color, x, y, w, 4.0F * sx);
				x += 10.849998F * sx;
			}

			y += 7.0F * sx;
		}

		this.addBuilding(b);
	}

	/**
	 * The clip joins neonClips so it is recoloured even when taps are not attached; taps are
	 * attached only when the context mode is not 4.
	 */
	private void addNeonListener(DisplayObjectContainer neonClip) {
		this.neonClips.add(neonClip);
		neonClip.setInteractive(true);
		if (this.context.mode != 4) {
			this.touchManager.attach(neonClip, this.neonClickHandler);
		}

	}

	/**
	 * Looks b4_mc and its neon_mc up again rather than using neonClips, so b4_mc must still be a
	 * container at detach time.
	 */
	private void disposeNeon() {
		DisplayObjectContainer container = this.getContainer();
		DisplayObject bodyClip = container.getChildByNameOrNull("b4_mc");
		DisplayObjectContainer neonClip = (DisplayObjectContainer)((DisplayObjectContainer)bodyClip).getChildByNameOrNull("neon_mc");
		this.removeNeonListener(neonClip);
	}

	/**
	 * Uses the same mode test as addNeonListener, so detach runs only when an attach did.
	 */
	private void removeNeonListener(DisplayObjectContainer neonClip) {
		if (this.context.mode != 4) {
			this.touchManager.detach();
		}

	}

	/**
	 * Ignores the event and opens a fixed URL through UrlOpener.
	 */
	private static void onNeonClick(RsMotionEvent event) {
		String url = "http://app.example?ref=airport_neon";
		UrlOpener.open(url);
	}

	/**
	 * Pushes the current moment, location info and play state to every registered building's
	 * lights, then runs the colour pass.
	 */
	private void update() {
		int n = this.buildings.size();

		for(int i = 0; i < n; ++i) {
			Building b = this.buildings.get(i);
			BuildingLights l = b.lights;
			l.setMoment(this.context.getMoment());
			l.setLocationInfo(this.context.getLocation().getInfo());
			l.setPlay(this.isPlay());
		}

		this.updateLight();
	}

	/**
	 * cf, computed for distance 1000, tints building bodies. vf, computed for distance 200 with
	 * "light", drives window air colour, light clips and neon. Both arrays come from the current
	 * stage's temporary buffers.
	 */
	private void updateLight() {
		boolean isOn = this.context.light.isOn();
		float[] cf = GlStage.Companion.getCurrentStage().getTempColorTransform();
		this.context.computeColorTransform(cf, 1000.0F);
		float[] vf = GlStage.Companion.getCurrentStage().getTempColorTransform2();
		this.context.computeColorTransform(vf, 200.0F, "light");

		Building b;
		int n;
		int i;
		for (n = this.buildings.size(), i = 0; i < n; ++i) {
			b = this.buildings.get(i);
			DisplayUtil.applyColorTransform(b.dob, cf);
			b.lights.updateAirColorTransform(vf);
		}

		for (n = this.lightClips.size(), i = 0; i < n; ++i) {
			DisplayObject lightClip = this.lightClips.get(i);
			// Light clips are hidden when the light is off and get vf only while visible.
			lightClip.setVisible(isOn);
			if (isOn) {
				DisplayUtil.applyColorTransform(lightClip, vf);
			}
		}

		for (n = this.neonClips.size(), i = 0; i < n; ++i) {
			DisplayObject clip = this.neonClips.get(i);
			DisplayUtil.applyColorTransform(clip, vf);
		}

		// Recomputes cf in place for snow, so this must follow the body loop, which still needs
		// the distance-1000 values.
		this.context.computeColorTransform(cf, 1000.0F, "snow");

		for (n = this.snowClips.size(), i = 0; i < n; ++i) {
			DisplayObject snowClip = this.snowClips.get(i);
			DisplayUtil.applyColorTransform(snowClip, cf);
		}

	}

	@Override
	protected void doAttach() {
		this.buildBuilding5();
		this.buildBuilding4();
		this.buildBuilding6();
		this.buildBuilding7();
		this.update();
	}

	@Override
	protected void doDetach() {
		this.disposeNeon();

		for (int n = this.buildings.size(), i = 0; i < n; ++i) {
			Building b = this.buildings.get(i);
			b.dispose();
		}

		this.buildings = new ArrayList();
		this.lightClips = new ArrayList();
		this.neonClips = new ArrayList();
		this.snowClips = new ArrayList();
	}

	@Override
	protected void doLandscapeContextChange(LandscapeContextDelta context) {
		if (context.all) {
			this.update();
		} else {
			if (context.light) {
				this.updateLight();
			}

		}
	}

	@Override
	protected void doPlay(boolean play) {
		int n = this.buildings.size();

		for(int i = 0; i < n; ++i) {
			Building b = this.buildings.get(i);
			BuildingLights l = b.lights;
			l.setPlay(play);
		}

	}
}
