package yo.lib.mp.gl.landscape.core;

import be.Sky;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Overlay;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.TouchPoint;

/**
 * A landscape's view: its art (the sprite tree's root), fitted to the stage, and the root of its
 * parts. Positions in vector units (the manifest's) times the vector scale are places in the art.
 */
public class RenderTexture extends DisplayObjectContainer {
    public final LandscapePart parts = new LandscapePart();
    private final Landscape landscape;
    private DisplayObjectContainer content;
    private float contentScale = 1f;
    private float focalDistance = Float.NaN;
    private final EventListener<Object> resizeListener = e -> layout();
    private Sky sky;

    public RenderTexture(Landscape landscape) {
        this.landscape = landscape;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public DisplayObjectContainer getContent() {
        return content;
    }

    void setContent(DisplayObjectContainer content) {
        this.content = content;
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

    public float getFocalDistance() {
        return focalDistance;
    }

    /** The distance of the picture plane, where the art shows at its own size. */
    public void setFocalDistance(float distance) {
        focalDistance = distance;
    }

    /** The sky above the art, once the landscape has its context. */
    public Sky getSky() {
        if (sky == null && landscape.getContext() != null) sky = new Sky(this, landscape.getContext());
        return sky;
    }

    /**
     * How much of a disc of the radius about the stage point shows above the horizon: 1 all of
     * it, 0 none.
     */
    public float getSkyVisibility(float x, float y, float radius) {
        TouchPoint horizon = new TouchPoint();
        horizon.y = landscape.getInfo().getHorizonLevel() * contentScale;
        content.localToGlobal(horizon, horizon);
        float visible = (horizon.y - (y - radius)) / (2 * radius);
        return Math.max(0f, Math.min(1f, visible));
    }

    /** The overlay that the stage shows above everything, or null. */
    public Overlay getOverlay() {
        GlStage stage = getStage();
        return stage != null ? stage.getUiManager().getOverlay() : null;
    }

    /** Scales the art to cover the stage, its bottom on the stage's bottom and centred across. */
    public void layout() {
        GlStage stage = getStage();
        LandscapeInfo info = landscape.getInfo();
        if (stage == null || content == null || info == null || stage.getWidth() == 0) return;
        float w = info.getWidth() * contentScale;
        float h = info.getHeight() * contentScale;
        float scale = Math.max(stage.getWidth() / w, stage.getHeight() / h);
        content.setScale(scale);
        content.setX((stage.getWidth() - w * scale) / 2f);
        content.setY(stage.getHeight() - h * scale);
    }

    @Override
    protected void doStageAdded() {
        getStage().onResize.add(resizeListener);
        layout();
    }

    @Override
    protected void doStageRemoved() {
        getStage().onResize.remove(resizeListener);
    }

    @Override
    protected void doDispose() {
        if (sky != null) sky.dispose();
        super.doDispose();
    }
}
