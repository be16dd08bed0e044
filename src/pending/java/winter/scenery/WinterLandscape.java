package winter.scenery;

import geom.Point2F;

import season.SeasonController;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.RenderTexture;
import yo.lib.mp.gl.landscape.parts.BirdsPart;
import yo.lib.mp.gl.landscape.parts.ObjectPart;
import yo.lib.mp.gl.landscape.parts.SeasonBook;
import yo.lib.mp.gl.landscape.parts.StaticPart;
import yo.lib.sound.ValleySoundController;
import floating.FloatingObjectParams;
import balloon.BalloonPart;
import balloon.BalloonPart.BalloonPositioner;
import util.RandomUtils;
import smoke.ChimneySmoke;

/**
 * Scene made of a render texture root holding one SeasonBook, plus the season logic and optional
 * valley sound that follow the play state.
 */
public class WinterLandscape extends Landscape {
	private SeasonController seasonLogic;
	private ValleySoundController soundController;

	public SeasonController getSeasonLogic() {
		return this.seasonLogic;
	}

	@Override
	protected void doDispose() {
		this.seasonLogic.dispose();
		this.seasonLogic = null;
		if (this.soundController != null) {
			this.soundController.dispose();
			this.soundController = null;
		}

		// Subclass resources are released before the base class tears down the parts that may
		// still reference them.
		super.doDispose();
	}

	@Override
	protected void doInit() {
		// Every other part hangs off this root, so it must be set before the season book is added.
		RenderTexture rootPart = new RenderTexture(this);
		rootPart.setDistance(1200.0F);
		this.setRootPart(rootPart);
		SeasonBook seasonBook = new SeasonBook("seasonBook");
		seasonBook.init(this, 0);
		rootPart.children.add(seasonBook);
		// Created after the season book but before any part, and synced to the current play state
		// so it does not start out of step.
		this.seasonLogic = new SeasonController();
		this.seasonLogic.init(this.getContext());
		this.seasonLogic.setPlay(this.isPlay());
		StaticPart front = new StaticPart("front", 50.0F);
		front.snowInWinter = true;
		front.setParallaxDistance(1000.0F);
		// Parts are added back to front, so the add order is the draw order; moving a line changes
		// what overlaps what.
		seasonBook.add(front);
		LandscapePart shadow = new ShadowPart();
		shadow.setParallaxDistance(1000.0F);
		seasonBook.add(shadow);
		StaticPart stump = new StaticPart("stump", 50.0F);
		stump.snowInWinter = true;
		stump.setParallaxDistance(1000.0F);
		seasonBook.add(stump);
		StaticPart hillLeft = new StaticPart("hillLeft", 500.0F);
		hillLeft.snowInWinter = true;
		hillLeft.setParallaxDistance(1200.0F);
		seasonBook.add(hillLeft);
		LandscapePart haystack1 = new StaticPart("haystack1", 400.0F);
		seasonBook.add(haystack1);
		// Parallax distance is set after add here but before add elsewhere; the shown code gives
		// no sign the order matters.
		haystack1.setParallaxDistance(1200.0F);
		LandscapePart haystack2 = new StaticPart("haystack2", 400.0F);
		seasonBook.add(haystack2);
		haystack2.setParallaxDistance(1200.0F);
		LandscapePart fence = new StaticPart("fence", 350.0F);
		seasonBook.add(fence);
		fence.setParallaxDistance(1200.0F);
		LandscapePart sky = new Sky();
		seasonBook.add(sky);
		sky.setParallaxDistance(1500.0F);
		LandscapePart barn = new StaticPart("barn", 450.0F);
		seasonBook.add(barn);
		barn.setParallaxDistance(1200.0F);
		LandscapePart windMill = new WindMill("windMill", 450.0F);
		seasonBook.add(windMill);
		windMill.setParallaxDistance(1200.0F);
		StaticPart bridge = new StaticPart("bridge", 1500.0F);
		bridge.snowInWinter = true;
		seasonBook.add(bridge);
		bridge.setParallaxDistance(1200.0F);
		StaticPart bridgeShadow = new StaticPart("bridgeShadow", 1500.0F);
		bridgeShadow.snowInWinter = true;
		seasonBook.add(bridgeShadow);
		bridgeShadow.setParallaxDistance(1200.0F);
		LandscapePart trees = new Trees();
		seasonBook.add(trees);
		trees.setParallaxDistance(1200.0F);
		StaticPart riverBushRight = new StaticPart("riverBushRight", 400.0F);
		riverBushRight.snowInWinter = true;
		riverBushRight.setParallaxDistance(1200.0F);
		seasonBook.add(riverBushRight);
		StaticPart riverBushLeft = new StaticPart("riverBushLeft", 1000.0F);
		riverBushLeft.snowInWinter = true;
		riverBushLeft.setParallaxDistance(1200.0F);
		seasonBook.add(riverBushLeft);
		BirdsPart birds = new BirdsPart(500.0F, "birds", "hillLeft");
		seasonBook.add(birds);
		// This overrides the 1200 set just above, so riverBushLeft ends up at 1500.
		riverBushLeft.setParallaxDistance(1500.0F);
		birds.setVectorHeight(500.0F);
		StaticPart villageHill = new StaticPart("villageHill", 1500.0F);
		villageHill.snowInWinter = true;
		villageHill.setParallaxDistance(1500.0F);
		seasonBook.add(villageHill);
		LandscapePart village = new WinterBuildingLights("village");
		village.setParallaxDistance(1500.0F);
		seasonBook.add(village);
		StaticPart woodland = new StaticPart("woodland", 2000.0F);
		woodland.snowInWinter = true;
		woodland.setParallaxDistance(1500.0F);
		seasonBook.add(woodland);
		StaticPart hillRight = new StaticPart("hillRight", 1000.0F);
		hillRight.snowInWinter = true;
		hillRight.setParallaxDistance(1200.0F);
		seasonBook.add(hillRight);
		StaticPart hillRightFrontForest = new StaticPart("hillRightFrontForest", 1000.0F);
		hillRightFrontForest.snowInWinter = true;
		hillRightFrontForest.setParallaxDistance(1200.0F);
		seasonBook.add(hillRightFrontForest);
		StaticPart hillRightBackForest = new StaticPart("hillRightBackForest", 1800.0F);
		hillRightBackForest.snowInWinter = true;
		hillRightBackForest.setParallaxDistance(1200.0F);
		seasonBook.add(hillRightBackForest);
		LandscapePart hut = new Hut();
		hut.setParallaxDistance(1200.0F);
		seasonBook.add(hut);
		ObjectPart snowman = new ObjectPart("snowman");
		snowman.vectorX = 250.0F;
		snowman.vectorY = 950.0F;
		snowman.setParallaxDistance(1000.0F);
		seasonBook.add(snowman);
		FloatingObjectParams floatingObject = new FloatingObjectParams();
		floatingObject.distance = 1000.0F;
		floatingObject.speed = 0.1F;
		floatingObject.start = new Point2F(400.0F, 820.0F);
		floatingObject.finish = new Point2F(350.0F, 1100.0F);
		seasonBook.add(floatingObject);
		BalloonPart balloons = new BalloonPart("balloons", "hillRight");
		// Balloons appear in two horizontal bands and never in the 350 to 650 gap; about 40% fall
		// in the left band.
		balloons.positioner = new BalloonPositioner(balloons) {
			@Override
			public float nextX() {
				float x;
				if (Math.random() < 0.4D) {
					// Ranges are in vector units and scaled to the view, so at scale 2 the left
					// band spans 0 to 700 pixels.
					x = RandomUtils.range(0.0F, 350.0F) * WinterLandscape.this.getView().getVectorScale();
				} else {
					x = RandomUtils.range(650.0F, 1280.0F) * WinterLandscape.this.getView().getVectorScale();
				}

				return x;
			}
		};
		// Ground line is scaled the same way as the positioner so both stay in one coordinate
		// space.
		balloons.setGroundY(890.0F * this.getView().getVectorScale());
		balloons.setParallaxDistance(1500.0F);
		seasonBook.add(balloons);
		LandscapePart cloud = new Cloud();
		seasonBook.add(cloud);
		cloud.setParallaxDistance(2000.0F);
		ChimneySmoke smoke = new ChimneySmoke(50.0F);
		smoke.setParallaxDistance(1000.0F);
		smoke.x = 240.0F;
		smoke.y = 954.0F;
		smoke.speed = 0.1F;
		smoke.alpha = 1.0F;
		seasonBook.add(smoke);
		// Rain is added last only when enabled, which puts it above every other part.
		if (this.getContext().rain.isEnabled()) {
			seasonBook.add(new Rain());
		}

		// Sound is optional; without a sound manager the controller stays null, and dispose and
		// play changes check for that.
		if (this.getContext().soundManager != null) {
			this.soundController = new ValleySoundController(this.getContext(), this.seasonLogic);
			this.soundController.setPlay(this.isPlay());
			this.soundController.start();
		}

	}

	@Override
	protected void doPlayChange(boolean play) {
		// Play state goes to the season logic and, when present, the sound controller so both
		// pause and resume together.
		this.seasonLogic.setPlay(play);
		if (this.soundController != null) {
			this.soundController.setPlay(play);
		}

	}
}
