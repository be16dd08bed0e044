package egg;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.SolidRect;
import rs.lib.mp.pixi.TouchPoint;
import yo.lib.mp.gl.landscape.core.RenderTexture;
import yo.lib.mp.model.landscape.eggHunt.Egg;

/**
 * An egg of the egg hunt hidden in a landscape: a small egg of the egg's colour, with its spot,
 * shown until the egg is found; a tap on it finds it.
 */
public class EggMarker extends DisplayObjectContainer {
    /** The egg's size in unscaled vector units; the marker's scale sizes it in the art. */
    private static final float WIDTH = 12;
    private static final float HEIGHT = 16;
    private final Egg egg;
    private final RenderTexture view;
    /** The distance the marker is seen at, which colours it as the air and light do there. */
    public float distance = Float.NaN;
    /**
     * Kept in a field so doDispose removes this same listener.
     */
    private final EventListener<Object> eggListener = e -> update();
    private final EventListener<RsMotionEvent> tapListener = e -> {
        // The egg is found on release, not on press.
        if (e.isUp()) find();
    };

    public EggMarker(Egg egg, RenderTexture view) {
        this.egg = egg;
        this.view = view;
        name = "egg_mc";
        SolidRect body = new SolidRect();
        body.name = "body_mc";
        body.setSize(WIDTH, HEIGHT);
        body.setColor(egg.getColor());
        addChild(body);
        if (egg.getSpotsVisible()) {
            SolidRect spot = new SolidRect();
            spot.name = "spot_mc";
            // A third of the width by a quarter of the height, placed at a third of each: 4 × 4 at
            // (4, 5.33).
            spot.setSize(WIDTH / 3, HEIGHT / 4);
            spot.setX(WIDTH / 3);
            spot.setY(HEIGHT / 3);
            spot.setColor(egg.getSpotColor());
            addChild(spot);
        }
        // Set before listening, so an egg that is already found starts hidden.
        update();
        // The egg's change event hides the marker after find.
        egg.getOnChange().add(eggListener);
        setInteractive(true);
        onMotion.add(tapListener);
    }

    /** Puts the marker at a point of the landscape's art (vector units) in the container's space. */
    public void place(DisplayObjectContainer container, float x, float y) {
        // Art units are scaled into the content's space, then taken through global space into the
        // container's; at scale 2, (10, 20) becomes (20, 40) in the content.
        float scale = view.getVectorScale();
        TouchPoint point = new TouchPoint(x * scale, y * scale);
        view.getContent().localToGlobal(point, point);
        container.globalToLocal(point, point);
        setX(point.x);
        setY(point.y);
    }

    private void update() {
        setVisible(!egg.isFound());
    }

    private void find() {
        egg.setFound(true);
    }

    @Override
    protected void doStageAdded() {
        // The colour is computed only when the marker is added to the stage, so distance must be
        // set before that.
        view.getLandscape().getContext().computeColorTransform(requestColorTransform(), distance);
        applyColorTransform();
    }

    @Override
    protected void doDispose() {
        egg.getOnChange().remove(eggListener);
        super.doDispose();
    }
}
