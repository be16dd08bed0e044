/*
 * Builds the airport landscape scene. doInit sets up a render texture and a stepped ground
 * outline, then hangs every visual part under a season book: ground, trees, signs, beacons,
 * lights, wind sock, town, buildings, planes, birds, smoke and an optional egg-hunt beacon. It
 * also starts an ambient sound when a sound manager exists. The plane root stored by doInit backs
 * openShot, resetUmbrella and getUmbrella, so those need doInit to have run first. Play changes
 * and disposal are forwarded to the ambient sound, which stays null when there is no sound
 * manager.
 */
package app.landscape.airport;

import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.TouchPoint;

import app.planes.PlanesPart;
import app.planes.PlanePart;
import app.planes.RunawayRoot;
import downtown.DowntownPart;
import buildings.BuildingsPart;
import smoke.ChimneySmoke;
import yo.lib.mp.gl.landscape.core.GroundPath;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeInfo;
import yo.lib.mp.gl.landscape.core.RenderTexture;
import yo.lib.mp.gl.landscape.parts.BirdsPart;
import yo.lib.mp.gl.landscape.parts.SpritePart;
import yo.lib.mp.gl.landscape.parts.GroundPart;
import yo.lib.mp.gl.landscape.parts.SeasonBookPart;

public class AirportLandscape extends Landscape {
    /** The airport's definition: its factory and its manifest. */
    public static final LandscapeInfo info = new LandscapeInfo(AirportLandscape::new, "{name:\"Airport\", type:\"plugin\", id:\"com.yowindow.airport\",\n"
        + "   width:\"960\", height:\"960\", horizonLevel:\"680\",\n"
        + "about:\"(C) Sample Studio\"\n}");

    /**
     * Set only in doInit. openShot, resetUmbrella and getUmbrella read it without a null check.
     */
    private RunawayRoot umbrellaPart;
	private AirportAmbientSound ambientSound;

    @Override
    public void openShot(String msg, Runnable runnable) {
        // place the umbrella plane for the screenshot
        PlanesPart planeCollection = this.umbrellaPart.getPlanes();
        // Launches a plane with the skin name elParaguas on the collection's runway. The steps
        // below then set its light, flip, name, position, rotation and scale by hand.
        PlanePart umbrella = planeCollection.launchPlane(planeCollection.getRunway(), "elParaguas");
        umbrella.updateLight();
        Actor actor = umbrella.getActor();
        actor.setFlipX(true);
        umbrella.flipSkinLabels();

        actor.name = "screenshot-plane";

        float scale = getView().getVectorScale();
        // Example: a view 960 wide at vector scale 2 puts the plane at x = 480 + 100 = 580 and y =
        // -400.
        actor.setWorldX(getView().getWidth()/2 + 50 * scale);
        actor.setWorldY(-200 * scale);
        actor.setRotation(0.17453292f);
        actor.setScaleX(-1);

        // The plane's container is expected to hold topLight_mc, because its visibility and alpha
        // are set below without a null check.
        DisplayObject topLight = actor.getContainer().getChildByNameOrNull("topLight_mc");
        topLight.setVisible(true);
        topLight.setAlpha(0.5f);

        // The callback runs synchronously, and only after the plane has been fully posed.
        runnable.run();
    }

    /**
     * The string argument is not used. The call only resets the plane collection.
     */
    public void resetUmbrella(String str) {
        this.umbrellaPart.getPlanes().reset();
    }

    public PlanesPart getUmbrella() {
        return this.umbrellaPart.getPlanes();
    }

	@Override
	protected void doDispose () {
		// The sound is released before the base class disposes the landscape. It is then nulled,
		// so a second dispose skips it.
		if (this.ambientSound != null) {
			this.ambientSound.dispose();
			this.ambientSound = null;
		}
		super.doDispose();
	}

    @Override
    protected void doInit() {
        RenderTexture fragment = new RenderTexture(this);
        fragment.setDefaultDistance(200);
        this.attachTexture(fragment);
        // The ground outline uses the manifest's 960-by-960 space. It starts at the horizon level
        // of 680 on the left and steps between y = 620 and y = 810 before ending at the right
        // edge.
        GroundPath groundPath = new GroundPath(
            new TouchPoint[]{
                new TouchPoint(0, 680),
                new TouchPoint(150, 680),
                new TouchPoint(150, 760),
                new TouchPoint(225,760),
                new TouchPoint(225,620),
                new TouchPoint(328,620),
                new TouchPoint(328, 730),
                new TouchPoint(390,730),
                new TouchPoint(460,740),
                new TouchPoint(460,780),
                new TouchPoint(520,780),
                new TouchPoint(520,700),
                new TouchPoint(640,700),
                new TouchPoint(640,770),
                new TouchPoint(690,770),
                new TouchPoint(690,670),
                new TouchPoint(757,670),
                new TouchPoint(757,800),
                new TouchPoint(757,810),
                new TouchPoint(960,810)
            }
        );
        fragment.setGroundPath(groundPath);
        // Every scene part below is added to this season book rather than straight to the texture.
        // Each part gets its own parallax distance, from 200 for the ground, signs, beacons and
        // wind sock up to 400 for the trees.
        SeasonBookPart seasonBookPart = new SeasonBookPart("seasonBook");
        fragment.parts.add(seasonBookPart);
        GroundPart groundPart = new GroundPart("ground_mc", 10, 250);
        groundPart.fitToView = true;
        seasonBookPart.add(groundPart);
        groundPart.setParallaxDistance(200);
        SpritePart distancePart = new SpritePart("trees_mc", 400);
        distancePart.setParallaxDistance(400);
        seasonBookPart.add(distancePart);
        SignGroup signGroup = new SignGroup();
        signGroup.setParallaxDistance(200);
        seasonBookPart.add(signGroup);
        BeaconGroup beaconGroup = new BeaconGroup();
        beaconGroup.setParallaxDistance(200);
        seasonBookPart.add(beaconGroup);
        LanternGroup lanternGroup = new LanternGroup();
        lanternGroup.setParallaxDistance(250);
        seasonBookPart.add(lanternGroup);
        PoleGroup poleGroup = new PoleGroup();
        poleGroup.setParallaxDistance(250);
        seasonBookPart.add(poleGroup);
        WindSockPart windSockPart = new WindSockPart();
        windSockPart.setParallaxDistance(200);
        seasonBookPart.add(windSockPart);
        seasonBookPart.add(new DowntownPart());
        BuildingsPart buildingsPart = new BuildingsPart();
        buildingsPart.setParallaxDistance(280.0f);
        seasonBookPart.add(buildingsPart);
        // Kept in a field because the screenshot and reset methods reach the planes through it.
        this.umbrellaPart = new RunawayRoot();
        this.umbrellaPart.setParallaxDistance(250.0f);
        seasonBookPart.add(this.umbrellaPart);
        // The birds use the same value, 300, for both their area and their parallax distance.
        float birdsArea = 300;
        BirdsPart birds = new BirdsPart(birdsArea, "birds", "ground_mc");
        birds.setParallaxDistance(birdsArea);
        seasonBookPart.add(birds);
        birds.setVectorHeight(1000.0f);
        ChimneySmoke chimneySmoke = new ChimneySmoke(200);
        chimneySmoke.offsetX = 310;
        chimneySmoke.offsetY = 940;
        chimneySmoke.speed = 0.1f;
        chimneySmoke.alpha = 1.0f;
        seasonBookPart.add(chimneySmoke);
        /**
         * Egg hunt beacon
         */
        if (this.getContext().eggHuntModel.isEnabled()) {
            EggHuntBeacon eggHuntBeacon = new EggHuntBeacon();
            seasonBookPart.add(eggHuntBeacon);
        }
        /**
         * Ambient sound
         */
        if (this.getContext().soundManager != null) {
            // Without a sound manager no ambient sound is created, and doDispose and doPlayChange
            // then skip it.
            this.ambientSound = new AirportAmbientSound(this.getContext());
			// The play state is applied before attach, so the first ambient update runs with the
			// landscape's current play state already in place.
			this.ambientSound.setPlaying(this.isPlay());
			this.ambientSound.attach();
        }
    }

	@Override
	protected void doPlayChange(boolean play) {
		if (this.ambientSound != null) {
			this.ambientSound.setPlaying(play);
		}
	}
}
