/*
 * Defines the oriental season landscape: the static info record supplies the factory and manifest,
 * and doInit builds the scene. doInit creates a render texture with a ground path and a season
 * book part, then fills the book with layered sprite, ground, bird, balloon, snowman, horse, smoke
 * and optional egg parts, each with its own parallax distance. It also creates the season sound
 * controller and, when the context has a sound manager, the pond ambience. doPlayChange forwards
 * the play state to both sound holders, and doDispose releases them before the superclass dispose
 * runs.
 */
package app.landscape;

import java.util.ArrayList;

import app.scenery.PineScenery;
import balloons.BalloonPart;
import floating.FloatingObjectParams;
import forest.ForestLayer;
import geom.Point2F;
import horse.HorseBridge;
import horse.HorseSegment;
import landscape.scenery.MountainsLayer;
import rs.lib.mp.pixi.TouchPoint;
import wind.SeasonController;
import smoke.ChimneySmoke;

import yo.lib.mp.gl.landscape.core.GroundPath;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeInfo;
import yo.lib.mp.gl.landscape.core.RenderTexture;
import yo.lib.mp.gl.landscape.parts.GroundPart;
import yo.lib.mp.gl.landscape.parts.BirdsPart;
import yo.lib.mp.gl.landscape.parts.SeasonBookPart;
import yo.lib.mp.gl.landscape.parts.SnowmanPart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class SeasonLandscape extends Landscape {
    /** The oriental season landscape's definition: its factory and its manifest. */
    public static final LandscapeInfo info = new LandscapeInfo(SeasonLandscape::new, "{name:\"Oriental\", type:\"plugin\", id:\"com.yowindow.oriental\",\n"
        + "   width:\"960\", height:\"960\", horizonLevel:\"680\",\n"
        + "about:\"(C) Sample Studio\"\n}");

    /**
     * Assigned in doInit, so it is null until the landscape is initialized.
     */
    public PineScenery mountains;
    /**
     * Created in doInit, disposed and nulled in doDispose, and passed to PondAmbience, which
     * builds its season sound system on it.
     */
    private SeasonController seasonSound;
    /**
     * Stays null when the context has no sound manager, which is why doDispose and doPlayChange
     * check it first.
     */
    private PondAmbience pondSound;

    /**
     * Builds a horse-and-bridge part with one active, unmirrored segment at offset 0, bounded by
     * minX 500 and maxX 825, then adds it under the given parent.
     */
    private void addHorseBridge(LandscapePart parent) {
        HorseBridge horseBridge = new HorseBridge("horse_mc", "bridge_mc");
        ArrayList<HorseSegment> segments = new ArrayList<>();
        HorseSegment segment = new HorseSegment();
        segment.active = true;
        segment.mirrored = false;
        segment.offset = 0.0f;
        segment.minX = 500.0f;
        segment.maxX = 825.0f;
        segments.add(segment);
        horseBridge.segments = segments;
        // Distance and parallax distance are both 600, and the part is scaled by 1.2.
        horseBridge.setDistance(600.0f);
        horseBridge.setParallaxDistance(600.0f);
        horseBridge.scale = 1.2f;
        parent.add(horseBridge);
    }

    public SeasonController getSeasonSound() {
        return this.seasonSound;
    }

    @Override
    protected void doDispose() {
        // seasonSound is used without a check, so this relies on doInit having run first.
        this.seasonSound.dispose();
        this.seasonSound = null;
        PondAmbience pondAmbience = this.pondSound;
        if (pondAmbience != null) {
            pondAmbience.dispose();
        }
        super.doDispose();
    }

    @Override
    protected void doInit() {
        LandscapePart rightWaterStones;
        // The texture is attached before any parts exist, with 200 as its default distance.
        RenderTexture stageModel = new RenderTexture(this);
        stageModel.setDefaultDistance(200.0f);
        attachTexture(stageModel);

        // Nine x,y pairs for the ground path: point i is vector[2i], vector[2i+1], e.g. the fifth
        // point is (480, 760).
        float[] vector = {
            0, 745, 105, 745, 230, 680, 320, 680, 480,
            760, 630, 730, 710, 740, 770, 690, 960, 726
        };
        // The length 9 must stay half the length of vector, or the loop reads past its end or
        // drops pairs.
        TouchPoint[] touchPointArr = new TouchPoint[9];

        for (int i = 0, j = 0; i < touchPointArr.length; i++, j += 2) {
            touchPointArr[i] = new TouchPoint(vector[j], vector[j + 1]);
        }
        stageModel.setGroundPath(new GroundPath(touchPointArr));
        // Every part below goes into this one season book, not straight into the texture.
        SeasonBookPart seasonBook = new SeasonBookPart("seasonBook");
        stageModel.parts.add(seasonBook);

        // Created, attached to the context and given the current play state before any parts, so
        // it already exists when PondAmbience takes it.
        this.seasonSound = new SeasonController();
        this.seasonSound.attach(getContext());
        this.seasonSound.setPlay(isPlay());
        seasonBook.add(new StoneGroup());

        MountainsLayer mountainsLayer = new MountainsLayer();
        seasonBook.add(mountainsLayer);

        LandscapePart landscapePart = new ForestLayer();
        landscapePart.setParallaxDistance(400.0f);
        seasonBook.add(landscapePart);

        this.mountains = new PineScenery();
        this.mountains.setParallaxDistance(400);
        seasonBook.add(this.mountains);

        // The second constructor argument is set apart from the parallax distance: 800 here
        // against a parallax of 600.
        SpritePart farForest = new SpritePart("farForest_mc", 800.0f);
        farForest.setParallaxDistance(600.0f);
        farForest.snowInWinter = true;
        seasonBook.add(farForest);

        SpritePart farField = new SpritePart("farField_mc", 800.0f);
        farField.setParallaxDistance(600.0f);
        farField.snowInWinter = true;
        seasonBook.add(farField);

        SpritePart farRightForest = new SpritePart("farRightForest_mc", 800.0f);
        farRightForest.setParallaxDistance(600.0f);
        farRightForest.snowInWinter = true;
        seasonBook.add(farRightForest);

        // snowInWinter is turned on only for the far forest, far field, far right forest, center
        // ground and right ground.
        SpritePart centerGround = new SpritePart("centerGround_mc", 600.0f);
        centerGround.setParallaxDistance(600.0f);
        centerGround.snowInWinter = true;
        seasonBook.add(centerGround);

        // The nearer sprites from here down use 600 or 400 as their second argument and a parallax
        // distance of 400.
        LandscapePart smallTrees = new SpritePart("smallTrees_mc", 600.0f);
        smallTrees.setParallaxDistance(400.0f);
        seasonBook.add(smallTrees);

        LandscapePart pagoda = new SpritePart("pagoda_mc", 600.0f);
        pagoda.setParallaxDistance(400.0f);
        seasonBook.add(pagoda);

        LandscapePart bridgeReflection = new SpritePart("bridgeReflection_mc", 400.0f);
        bridgeReflection.setParallaxDistance(400.0f);
        seasonBook.add(bridgeReflection);

        SpritePart leftWaterStones = new SpritePart("leftWaterStones_mc", 400.0f);
        leftWaterStones.setParallaxDistance(400.0f);
        seasonBook.add(leftWaterStones);

        rightWaterStones = new SpritePart("rightWaterStones_mc", 400.0f);
        rightWaterStones.setParallaxDistance(400.0f);
        seasonBook.add(rightWaterStones);

        LandscapePart piles = new SpritePart("piles_mc", 400.0f);
        piles.setParallaxDistance(400.0f);
        seasonBook.add(piles);

        LandscapePart bridge = new SpritePart("bridge_mc", 400.0f);
        bridge.setParallaxDistance(400.0f);
        seasonBook.add(bridge);

        LandscapePart riverBank = new RiverBank();
        riverBank.setParallaxDistance(400.0f);
        seasonBook.add(riverBank);

        // Unlike the sprites, this ground part takes two numbers, 400 and 600, and also gets
        // winter snow.
        GroundPart rightGround = new GroundPart("rightGround_mc", 400, 600);
        rightGround.setParallaxDistance(400.0f);
        rightGround.snowInWinter = true;
        seasonBook.add(rightGround);

        // Refers to bridge_mc, the same name the bridge sprite and the horse bridge use.
        BirdsPart flockpart = new BirdsPart(300, "birds_mc", "bridge_mc");
        flockpart.setParallaxDistance(600.0f);
        seasonBook.add(flockpart);
        // The vector height is set after the part has already been added to the book.
        flockpart.setVectorHeight(150);
        // Floating objects are bounded by the corners (400, 700) and (1000, 2500).
        FloatingObjectParams floatingObjectParams = new FloatingObjectParams();
        floatingObjectParams.minPoint = new Point2F(400.0f, 700.0f);
        floatingObjectParams.maxPoint = new Point2F(1000.0f, 2500.0f);
        seasonBook.add(floatingObjectParams);

        BalloonPart balloons = new BalloonPart("balloons", "farForest_mc");
        // Size follows the view's scale, e.g. a vector scale of 2 gives 1650.
        balloons.setSize(getView().getVectorScale() * 825.0f);
        seasonBook.add(balloons);

        // The snowman sits at vector position (720, 850), and its parallax distance is set after
        // it is added.
        SnowmanPart snowman = new SnowmanPart("snowman");
        snowman.vectorX = 720.0f;
        snowman.vectorY = 850.0f;
        seasonBook.add(snowman);
        snowman.setParallaxDistance(600.0f);

        addHorseBridge(seasonBook);

        // The smoke gets 260 in its constructor, an offset of (920, 930), speed 0.1 and scale 1.
        ChimneySmoke chimneySmoke = new ChimneySmoke(260.0f);
        chimneySmoke.offsetX = 920.0f;
        chimneySmoke.offsetY = 930.0f;
        chimneySmoke.speed = 0.1f;
        chimneySmoke.scale = 1.0f;
        seasonBook.add(chimneySmoke);

        // The egg part is added only while the egg hunt is enabled, so EggPlacement never attaches
        // otherwise.
        if (getContext().eggHuntModel.isEnabled()) {
            EggPlacement eggPlacement = new EggPlacement();
            seasonBook.add(eggPlacement);
        }

        if (getContext().soundManager != null) {
            PondAmbience pondAmbience = new PondAmbience(getContext(), this.seasonSound);
            this.pondSound = pondAmbience;
            // The play state is applied before start, so the first sound update already runs in
            // the right playing or paused state.
            pondAmbience.setPlaying(isPlay());
            this.pondSound.start();
        }
    }

    /**
     * seasonSound must already exist from doInit; pondSound may be null and is checked.
     */
    @Override
    protected void doPlayChange(boolean play) {
        this.seasonSound.setPlay(play);
        PondAmbience pondAmbience = this.pondSound;
        if (pondAmbience != null) {
            pondAmbience.setPlaying(play);
        }
    }
}
