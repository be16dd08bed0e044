package app.landscape;

import java.util.ArrayList;

import app.scenery.PineScenery;
import balloon.BalloonPart;
import floating.FloatingObjectParams;
import forest.ForestLayer;
import geom.Point2F;
import horse.HorseBridge;
import horse.HorseSegment;
import landscape.scenery.MountainsLayer;
import rs.lib.mp.pixi.TouchPoint;
import season.SeasonController;
import smoke.ChimneySmoke;

import yo.lib.mp.gl.landscape.core.GroundLine;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.mp.gl.landscape.parts.DepthRangePart;
import yo.lib.mp.gl.landscape.parts.FlockPart;
import yo.lib.mp.gl.landscape.parts.PartGroup;
import yo.lib.mp.gl.landscape.parts.SnowmanPart;
import yo.lib.mp.gl.landscape.parts.StaticPart;

public class SeasonLandscape extends Landscape {

    public PineScenery mountains;
    private SeasonController seasonSound;
    private PondAmbience pondSound;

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
        // seasonSound is created in doInit, so dispose must come after init; pondSound exists only
        // if a sound manager was present.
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
        LandscapeView stageModel = new LandscapeView(this);
        stageModel.setDefaultDistance(200.0f);
        setLandscapeView(stageModel);

        // Nine x,y pairs in vector units, from x 0 to x 960, describing the ground outline used
        // for touch hits.
        float[] vector = {
            0, 745, 105, 745, 230, 680, 320, 680, 480,
            760, 630, 730, 710, 740, 770, 690, 960, 726
        };
        TouchPoint[] touchPointArr = new TouchPoint[9];

        // j steps by 2 through the flat array; for example i = 3 reads vector[6] and vector[7],
        // which is (320, 680).
        for (int i = 0, j = 0; i < touchPointArr.length; i++, j += 2) {
            touchPointArr[i] = new TouchPoint(vector[j], vector[j + 1]);
        }
        stageModel.setGroundLine(new GroundLine(touchPointArr));
        PartGroup seasonBook = new PartGroup("seasonBook");
        // The group is attached before parts are added, so each part added later joins an already
        // attached tree.
        seasonBook.attach(this, 0);
        stageModel.parts.add(seasonBook);

        // The season sound must exist before PondAmbience below, which drives its seasonal system
        // from it.
        this.seasonSound = new SeasonController();
        this.seasonSound.init(getContext());
        this.seasonSound.setPlaying(isPlay());
        seasonBook.add(new StoneGroup());

        MountainsLayer mountainsLayer = new MountainsLayer();
        seasonBook.add(mountainsLayer);

        LandscapePart landscapePart = new ForestLayer();
        landscapePart.setParallaxDistance(400.0f);
        seasonBook.add(landscapePart);

        this.mountains = new PineScenery();
        this.mountains.setParallaxDistance(400);
        seasonBook.add(this.mountains);

        StaticPart farForest = new StaticPart("farForest_mc", 800.0f);
        farForest.setParallaxDistance(600.0f);
        farForest.snowInWinter = true;
        seasonBook.add(farForest);

        StaticPart farField = new StaticPart("farField_mc", 800.0f);
        farField.setParallaxDistance(600.0f);
        farField.snowInWinter = true;
        seasonBook.add(farField);

        StaticPart farRightForest = new StaticPart("farRightForest_mc", 800.0f);
        farRightForest.setParallaxDistance(600.0f);
        farRightForest.snowInWinter = true;
        seasonBook.add(farRightForest);

        StaticPart centerGround = new StaticPart("centerGround_mc", 600.0f);
        centerGround.setParallaxDistance(600.0f);
        centerGround.snowInWinter = true;
        seasonBook.add(centerGround);

        LandscapePart smallTrees = new StaticPart("smallTrees_mc", 600.0f);
        smallTrees.setParallaxDistance(400.0f);
        seasonBook.add(smallTrees);

        LandscapePart pagoda = new StaticPart("pagoda_mc", 600.0f);
        pagoda.setParallaxDistance(400.0f);
        seasonBook.add(pagoda);

        LandscapePart bridgeReflection = new StaticPart("bridgeReflection_mc", 400.0f);
        bridgeReflection.setParallaxDistance(400.0f);
        seasonBook.add(bridgeReflection);

        StaticPart leftWaterStones = new StaticPart("leftWaterStones_mc", 400.0f);
        leftWaterStones.setParallaxDistance(400.0f);
        seasonBook.add(leftWaterStones);

        // This part must stay named rightWaterStones_mc because EggPlacement looks its container
        // up by that name.
        rightWaterStones = new StaticPart("rightWaterStones_mc", 400.0f);
        rightWaterStones.setParallaxDistance(400.0f);
        seasonBook.add(rightWaterStones);

        LandscapePart piles = new StaticPart("piles_mc", 400.0f);
        piles.setParallaxDistance(400.0f);
        seasonBook.add(piles);

        LandscapePart bridge = new StaticPart("bridge_mc", 400.0f);
        bridge.setParallaxDistance(400.0f);
        seasonBook.add(bridge);

        LandscapePart riverBank = new RiverBank();
        riverBank.setParallaxDistance(400.0f);
        seasonBook.add(riverBank);

        DepthRangePart rightGround = new DepthRangePart("rightGround_mc", 400, 600);
        rightGround.setParallaxDistance(400.0f);
        rightGround.snowInWinter = true;
        seasonBook.add(rightGround);

        // Birds are tied to bridge_mc, so that part must be added before this one.
        FlockPart flockpart = new FlockPart(300, "birds_mc", "bridge_mc");
        flockpart.setParallaxDistance(600.0f);
        seasonBook.add(flockpart);
        flockpart.setVectorHeight(150);
        FloatingObjectParams floatingObjectParams = new FloatingObjectParams();
        floatingObjectParams.min = new Point2F(400.0f, 700.0f);
        floatingObjectParams.max = new Point2F(1000.0f, 2500.0f);
        seasonBook.add(floatingObjectParams);

        BalloonPart balloons = new BalloonPart("balloons", "farForest_mc");
        // The size is scaled by the vector scale so balloons keep their proportion on every screen
        // size.
        balloons.setSize(getLandscapeView().getVectorScale() * 825.0f);
        seasonBook.add(balloons);

        SnowmanPart snowman = new SnowmanPart("snowman");
        snowman.vectorX = 720.0f;
        snowman.vectorY = 850.0f;
        seasonBook.add(snowman);
        snowman.setParallaxDistance(600.0f);

        addHorseBridge(seasonBook);

        ChimneySmoke chimneySmoke = new ChimneySmoke(260.0f);
        chimneySmoke.x = 920.0f;
        chimneySmoke.y = 930.0f;
        chimneySmoke.rate = 0.1f;
        chimneySmoke.scale = 1.0f;
        seasonBook.add(chimneySmoke);

        // The egg is added last so that rightWaterStones_mc is already attached when it looks up
        // its parent.
        if (getContext().eggHunt.isEnabled()) {
            EggPlacement eggPlacement = new EggPlacement();
            seasonBook.add(eggPlacement);
        }

        // Pond sounds run only when a sound manager exists; every use of pondSound null-checks it
        // for this reason.
        if (getContext().manager != null) {
            PondAmbience pondAmbience = new PondAmbience(getContext(), this.seasonSound);
            this.pondSound = pondAmbience;
            pondAmbience.setPlaying(isPlay());
            this.pondSound.start();
        }
    }

    @Override
    protected void doPlayChange(boolean play) {
        this.seasonSound.setPlaying(play);
        PondAmbience pondAmbience = this.pondSound;
        if (pondAmbience != null) {
            pondAmbience.setPlaying(play);
        }
    }
}
