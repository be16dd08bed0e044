/*
 * Builds the scene from a render texture with a default distance of 1200, which holds a season
 * book. Every scenery part, from the front sprite through the village lights, balloons, cloud and
 * smoke, is added to that book with its own distance and a parallax distance. A season controller
 * is attached to the same context and follows play state. An ambient sound controller is created
 * only when the context has a sound manager. Play changes and disposal are forwarded to both
 * controllers, with a null check guarding the sound controller.
 */
package winter.scenery;

import geom.Point2F;

import wind.SeasonController;
import yo.lib.gl.stage.landscape.parts.ShadowPart;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeInfo;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.RenderTexture;
import yo.lib.mp.gl.landscape.parts.BirdsPart;
import yo.lib.mp.gl.landscape.parts.SnowmanPart;
import yo.lib.mp.gl.landscape.parts.SeasonBookPart;
import yo.lib.mp.gl.landscape.parts.SpritePart;
import yo.lib.sound.ValleySoundController;
import floating.FloatingObjectParams;
import balloons.BalloonPart;
import balloons.BalloonPart.BalloonPositioner;
import random.RandomUtils;
import smoke.ChimneySmoke;

public class WinterLandscape extends Landscape {
	/** The winter valley's definition: its factory and its manifest. */
	public static final LandscapeInfo info = new LandscapeInfo(WinterLandscape::new, "{name:\"Valley\", type:\"plugin\", id:\"com.yowindow.valley\",\n"
		+ "   width:\"1280\", height:\"1280\", horizonLevel:\"860\",\n"
		+ "about:\"(C) Sample Studio\"\n}");

	private SeasonController seasonLogic;
	private ValleySoundController soundController;

	/**
	 * Returns null once the landscape has been disposed, since doDispose clears it.
	 */
	public SeasonController getSeasonLogic() {
		return this.seasonLogic;
	}

	@Override
	protected void doDispose() {
		// Both controllers are released before the base disposal runs. The sound controller may
		// never have existed, hence the null check.
		this.seasonLogic.dispose();
		this.seasonLogic = null;
		if (this.soundController != null) {
			this.soundController.dispose();
			this.soundController = null;
		}

		super.doDispose();
	}

	@Override
	protected void doInit() {
		RenderTexture rootPart = new RenderTexture(this);
		rootPart.setDefaultDistance(1200.0F);
		this.attachTexture(rootPart);
		SeasonBookPart seasonBook = new SeasonBookPart("seasonBook");
		rootPart.parts.add(seasonBook);
		// Given the current play state here, and doPlayChange keeps it in step later. The sound
		// controller built at the end of init receives it.
		this.seasonLogic = new SeasonController();
		this.seasonLogic.attach(this.getContext());
		this.seasonLogic.setPlay(this.isPlay());
		SpritePart front = new SpritePart("front", 50.0F);
		// The constructor value is the part's own distance, which WindMill for one passes to light
		// tinting. setParallaxDistance sets a separate value, and it is called before add in some
		// places and after add in others.
		front.snowInWinter = true;
		front.setParallaxDistance(1000.0F);
		seasonBook.add(front);
		LandscapePart shadow = new ShadowPart("shadow", 50.0F);
		shadow.setParallaxDistance(1000.0F);
		seasonBook.add(shadow);
		SpritePart stump = new SpritePart("stump", 50.0F);
		stump.snowInWinter = true;
		stump.setParallaxDistance(1000.0F);
		seasonBook.add(stump);
		SpritePart hillLeft = new SpritePart("hillLeft", 500.0F);
		hillLeft.snowInWinter = true;
		hillLeft.setParallaxDistance(1200.0F);
		seasonBook.add(hillLeft);
		LandscapePart haystack1 = new SpritePart("haystack1", 400.0F);
		seasonBook.add(haystack1);
		haystack1.setParallaxDistance(1200.0F);
		LandscapePart haystack2 = new SpritePart("haystack2", 400.0F);
		seasonBook.add(haystack2);
		haystack2.setParallaxDistance(1200.0F);
		LandscapePart fence = new SpritePart("fence", 350.0F);
		seasonBook.add(fence);
		fence.setParallaxDistance(1200.0F);
		LandscapePart sky = new Sky();
		seasonBook.add(sky);
		sky.setParallaxDistance(1500.0F);
		LandscapePart barn = new SpritePart("barn", 450.0F);
		seasonBook.add(barn);
		barn.setParallaxDistance(1200.0F);
		LandscapePart windMill = new WindMill("windMill", 450.0F);
		seasonBook.add(windMill);
		windMill.setParallaxDistance(1200.0F);
		SpritePart bridge = new SpritePart("bridge", 1500.0F);
		bridge.snowInWinter = true;
		seasonBook.add(bridge);
		bridge.setParallaxDistance(1200.0F);
		SpritePart bridgeShadow = new SpritePart("bridgeShadow", 1500.0F);
		bridgeShadow.snowInWinter = true;
		seasonBook.add(bridgeShadow);
		bridgeShadow.setParallaxDistance(1200.0F);
		LandscapePart trees = new Trees();
		seasonBook.add(trees);
		trees.setParallaxDistance(1200.0F);
		SpritePart riverBushRight = new SpritePart("riverBushRight", 400.0F);
		riverBushRight.snowInWinter = true;
		riverBushRight.setParallaxDistance(1200.0F);
		seasonBook.add(riverBushRight);
		SpritePart riverBushLeft = new SpritePart("riverBushLeft", 1000.0F);
		riverBushLeft.snowInWinter = true;
		riverBushLeft.setParallaxDistance(1200.0F);
		seasonBook.add(riverBushLeft);
		BirdsPart birds = new BirdsPart(500.0F, "birds", "hillLeft");
		seasonBook.add(birds);
		birds.setParallaxDistance(1500.0F);
		birds.setVectorHeight(500.0F);
		SpritePart villageHill = new SpritePart("villageHill", 1500.0F);
		villageHill.snowInWinter = true;
		villageHill.setParallaxDistance(1500.0F);
		seasonBook.add(villageHill);
		// The village lights part takes no distance argument and tints itself at a fixed 1500,
		// which matches the parallax set here.
		LandscapePart village = new WinterBuildingLights("village");
		village.setParallaxDistance(1500.0F);
		seasonBook.add(village);
		SpritePart woodland = new SpritePart("woodland", 2000.0F);
		woodland.snowInWinter = true;
		woodland.setParallaxDistance(1500.0F);
		seasonBook.add(woodland);
		SpritePart hillRight = new SpritePart("hillRight", 1000.0F);
		hillRight.snowInWinter = true;
		hillRight.setParallaxDistance(1200.0F);
		seasonBook.add(hillRight);
		SpritePart hillRightFrontForest = new SpritePart("hillRightFrontForest", 1000.0F);
		hillRightFrontForest.snowInWinter = true;
		hillRightFrontForest.setParallaxDistance(1200.0F);
		seasonBook.add(hillRightFrontForest);
		SpritePart hillRightBackForest = new SpritePart("hillRightBackForest", 1800.0F);
		hillRightBackForest.snowInWinter = true;
		hillRightBackForest.setParallaxDistance(1200.0F);
		seasonBook.add(hillRightBackForest);
		LandscapePart hut = new Hut();
		hut.setParallaxDistance(1200.0F);
		seasonBook.add(hut);
		SnowmanPart snowman = new SnowmanPart("snowman");
		snowman.vectorX = 250.0F;
		snowman.vectorY = 950.0F;
		snowman.setParallaxDistance(1000.0F);
		seasonBook.add(snowman);
		FloatingObjectParams floatingObject = new FloatingObjectParams();
		floatingObject.distance = 1000.0F;
		floatingObject.speed = 0.1F;
		floatingObject.minPoint = new Point2F(400.0F, 820.0F);
		floatingObject.maxPoint = new Point2F(350.0F, 1100.0F);
		seasonBook.add(floatingObject);
		BalloonPart balloons = new BalloonPart("balloons", "hillRight");
		// Launch x is drawn from two bands in scene units, then scaled to view pixels. With
		// probability 0.4 it comes from 0–350, otherwise from 650–1280, so the span from 350 to
		// 650 is never used. At a vector scale of 0.5, a roll of 700 gives 350.
		balloons.positioner = new BalloonPositioner(balloons) {
			@Override
			public float nextX() {
				float x;
				if (Math.random() < 0.4D) {
					x = RandomUtils.randomRange(0.0F, 350.0F) * WinterLandscape.this.getView().getVectorScale();
				} else {
					x = RandomUtils.randomRange(650.0F, 1280.0F) * WinterLandscape.this.getView().getVectorScale();
				}

				return x;
			}
		};
		// The ground line is 890 scene units, scaled the same way as the launch x.
		balloons.setGroundY(890.0F * this.getView().getVectorScale());
		balloons.setParallaxDistance(1500.0F);
		seasonBook.add(balloons);
		LandscapePart cloud = new Cloud();
		seasonBook.add(cloud);
		cloud.setParallaxDistance(2000.0F);
		ChimneySmoke smoke = new ChimneySmoke(50.0F);
		smoke.setParallaxDistance(1000.0F);
		smoke.offsetX = 240.0F;
		smoke.offsetY = 954.0F;
		smoke.speed = 0.1F;
		smoke.alpha = 1.0F;
		seasonBook.add(smoke);
		// Rain is added only when the context enables it at init. A later change does not add or
		// remove it here.
		if (this.getContext().rain.isEnabled()) {
			seasonBook.add(new Rain());
		}

		// Without a sound manager no sound controller exists, which is why doDispose and
		// doPlayChange both check for it.
		if (this.getContext().soundManager != null) {
			this.soundController = new ValleySoundController(this.getContext(), this.seasonLogic);
			this.soundController.setPlay(this.isPlay());
			this.soundController.start();
		}

	}

	@Override
	protected void doPlayChange(boolean play) {
		// Play state is pushed to both controllers, and the parts in the season book are not
		// touched here.
		this.seasonLogic.setPlay(play);
		if (this.soundController != null) {
			this.soundController.setPlay(play);
		}

	}
}
