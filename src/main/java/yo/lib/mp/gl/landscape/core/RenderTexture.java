package yo.lib.mp.gl.landscape.core;

import java.util.Map;

import java.util.List;

import java.util.HashMap;

import java.util.ArrayList;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Overlay;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.TouchPoint;

/**
 * A landscape's view: its art (the sprite tree's root), fitted to the stage, and the root of its
 * parts. Positions in vector units (the manifest's) times the vector scale are places in the art.
 */
public class RenderTexture extends DisplayObjectContainer {
    public final LandscapePart parts = new LandscapePart();
    /** How far (vector px at distance 1) a part moves for a tilt of one radian. */
    private static final float PARALLAX_SHIFT = 400f;
    /**
     * The shift each part was last given, so a new offset replaces it rather than adding to it.
     */
    private final Map<LandscapePart, float[]> parallaxShifts = new HashMap<>();
    private final Landscape landscape;
    private DisplayObjectContainer content;
    private float contentScale = 1f;
    private float focalDistance = Float.NaN;
    private final EventListener<Object> resizeListener = e -> layout();
    private Sky sky;
    private float defaultDistance = Float.NaN;
    private GroundPath groundPath;

    public RenderTexture(Landscape landscape) {
        this.landscape = landscape;
    }

    /** Where coverage is sampled from. */
    protected final TouchPoint tempPoint = new TouchPoint();

    public Landscape getLandscape() {
        return landscape;
    }

    /** The landscape's definition, with the manifest of this view. */
    public LandscapeInfo getInfo() {
        return landscape.getDefinition();
    }

    public Renderer getRenderer() {
        return landscape.getRenderer();
    }

    /** The size of the view's art. */
    public int getWidth() {
        // Rounded to whole pixels. For example, a width of 1000 at scale 1.5 gives 1500.
        return Math.round(getInfo().getWidth() * contentScale);
    }

    public int getHeight() {
        return Math.round(getInfo().getHeight() * contentScale);
    }

    /** The number of parts that move with the parallax: those at a parallax distance, with a display object. */
    public int getParallaxLayerCount() {
        // Walks the whole tree of parts on every call.
        return collectParallaxParts(parts, new ArrayList<>()).size();
    }

    /** The parallax stays still while the view is not on a stage, since it has no size to move in. */
    public boolean isParallaxLocked() {
        return getStage() == null;
    }

    /**
     * Moves each parallax part by the offset (radians of tilt, each axis) over its parallax
     * distance, so nearer parts move more; the earlier offset is taken back first.
     */
    public void setParallaxOffset(float x, float y) {
        // For example, at vector scale 1 a tilt of 0.1 rad moves a part at distance 2 by 0.1 × 400
        // / 2 = 20 px, and one at distance 10 by 4 px.
        float scale = getVectorScale() * PARALLAX_SHIFT;
        for (LandscapePart part : collectParallaxParts(parts, new ArrayList<>())) {
            float[] shift = parallaxShifts.get(part);
            if (shift == null) {
                shift = new float[2];
                parallaxShifts.put(part, shift);
            }
            float sx = x * scale / part.getParallaxDistance();
            float sy = y * scale / part.getParallaxDistance();
            // The last shift is taken off before the new one is added. The part's own position is
            // kept, and repeated calls don't accumulate.
            part.dob.setX(part.dob.getX() - shift[0] + sx);
            part.dob.setY(part.dob.getY() - shift[1] + sy);
            shift[0] = sx;
            shift[1] = sy;
        }
    }

    private static List<LandscapePart> collectParallaxParts(LandscapePart part, List<LandscapePart> result) {
        for (LandscapePart child : part.getChildren()) {
            float distance = child.getParallaxDistance();
            // Parts with no display object, or with a NaN, zero or negative distance, are skipped,
            // though their children are still walked. This keeps the division in setParallaxOffset
            // off zero.
            if (child.dob != null && !Float.isNaN(distance) && distance > 0) result.add(child);
            collectParallaxParts(child, result);
        }
        return result;
    }

    /** Places the view in the landscape. */
    public void setOffset(float x, float y) {
        setX(x);
        setY(y);
    }

    /** The stage y of the horizon. */
    public float getHorizonY() {
        TouchPoint horizon = new TouchPoint();
        // The horizon level is in vector units: it is scaled to art pixels, then taken through the
        // content's transform to the stage. Call only once content is set.
        horizon.y = getInfo().getManifest().getHorizonLevel() * contentScale;
        return content.localToGlobal(horizon, horizon).y;
    }

    /** The stage y below which the view's water lies: its horizon. */
    public float getWaterLevel() {
        return getHorizonY();
    }

    /** How much of a disc of the radius about the stage point the art leaves uncovered: 1 all of it. */
    public float computeCoverage(float x, float y, float radius) {
        return getSkyVisibility(x, y, radius);
    }

    public DisplayObjectContainer getContent() {
        return content;
    }

    void setContent(DisplayObjectContainer content) {
        this.content = content;
        // Content is set once the art exists, and it is fitted to the stage at once.
        addChild(content);
        layout();
    }

    public float getVectorScale() {
        return contentScale;
    }

    /** Art pixels a vector unit. */
    public void setContentScale(float scale) {
        contentScale = scale;
    }

    /** The distance of the picture plane, where the art shows at its own size. */
    public void setFocalDistance(float distance) {
        focalDistance = distance;
    }

    /** The distance of the view's parts that give none. */
    public float getDefaultDistance() {
        return defaultDistance;
    }

    public void setDefaultDistance(float distance) {
        defaultDistance = distance;
    }

    /** Where the view's ground can be walked on. */
    public void setGroundPath(GroundPath groundPath) {
        this.groundPath = groundPath;
    }

    /** The sky above the art, once the landscape has its context. */
    public Sky getSky() {
        // Made on the first call that finds a context. While the landscape has none it stays null,
        // and later calls try again.
        if (sky == null && landscape.getContext() != null) sky = new Sky(this, landscape.getContext());
        return sky;
    }

    /**
     * How much of a disc of the radius about the stage point shows above the horizon: 1 all of
     * it, 0 none.
     */
    public float getSkyVisibility(float x, float y, float radius) {
        // Stage y grows downward. A disc whose top touches the horizon gives 0, and one whose
        // bottom touches it gives 1. For example, horizon 300 and disc y 290, radius 20 give (300
        // − 270) / 40 = 0.75. The radius must be above zero.
        float visible = (getHorizonY() - (y - radius)) / (2 * radius);
        return Math.max(0f, Math.min(1f, visible));
    }

    /** The light that a source (the sun or the moon) of the radius at the stage point gives: how much of it shows. */
    public float getLightIntensity(float x, float y, float radius) {
        return computeCoverage(x, y, radius);
    }

    /** The overlay that the stage shows above everything, or null. */
    public Overlay getOverlay() {
        GlStage stage = getStage();
        return stage != null ? stage.getUiManager().getOverlay() : null;
    }

    /** Scales the art to cover the stage, its bottom on the stage's bottom and centred across. */
    public void layout() {
        GlStage stage = getStage();
        LandscapeInfo info = landscape.getDefinition();
        // Nothing is fitted before the view is on a stage with content and a definition, or while
        // the stage has no width.
        if (stage == null || content == null || info == null || stage.getWidth() == 0) return;
        float w = info.getWidth() * contentScale;
        float h = info.getHeight() * contentScale;
        // The larger ratio, so the art covers the stage and its overflow is cropped. For example,
        // 1000×500 art on a 400×400 stage scales by 0.8: 800 wide, x = −200, y = 0.
        float scale = Math.max(stage.getWidth() / w, stage.getHeight() / h);
        content.setScale(scale);
        content.setX((stage.getWidth() - w * scale) / 2f);
        content.setY(stage.getHeight() - h * scale);
        // Listeners hear of every completed fit.
        landscape.onChange.dispatch(null);
    }

    @Override
    protected void doStageAdded() {
        // Paired with doStageRemoved, so a view taken off its stage no longer lays itself out on
        // resize.
        getStage().onResize.add(resizeListener);
        layout();
    }

    @Override
    protected void doStageRemoved() {
        getStage().onResize.remove(resizeListener);
    }

    @Override
    protected void doDispose() {
        // Disposing the sky removes its listener from the context.
        if (sky != null) sky.dispose();
        super.doDispose();
    }
}
