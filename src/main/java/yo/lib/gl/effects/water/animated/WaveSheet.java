package yo.lib.gl.effects.water.animated;

import app.texture.GlTexture;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.FloatRect;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.pixi.TextureRegion;
import timer.DelayTimer;

/**
 * Rows of waves drawn with a wave texture, in perspective: a row at depth z (from the front to the
 * back, {@code density} rows a unit of depth) stands eyeY * focalLength / z below the horizon and
 * shows at focalLength / z of the identity scale. While playing, each row sways across by the
 * shift diameter once a period.
 */
public class WaveSheet extends DisplayObjectContainer {
    public long periodMs = 3000;
    public float waveShiftXDiameter;
    /** The colour transform of the waves; {@link #ctVectorUpdated} applies it. */
    public final float[] ctVector = ColorUtils.newColorTransform();
    private final GlTexture texture;
    private float waveIdentityScale = 1f;
    private float eyeY = 1f;
    private float focalLength = 1f;
    private float frontZ = 1f;
    private float backZ = 1f;
    private float density = 1f;
    private float phase;
    /**
     * A 40 ms tick, matching the step that sway is given.
     */
    private final DelayTimer timer = new DelayTimer(40);
    private final EventListener<Event> tick = e -> sway(40);

    public WaveSheet(GlTexture texture) {
        this.texture = texture;
        timer.onTick.add(tick);
    }

    public float getWaveIdentityScale() {
        return waveIdentityScale;
    }

    public void setWaveIdentityScale(float value) {
        waveIdentityScale = value;
    }

    public float getEyeY() {
        return eyeY;
    }

    public void setEyeY(float value) {
        eyeY = value;
    }

    public float getFocalLength() {
        return focalLength;
    }

    public void setFocalLength(float value) {
        focalLength = value;
    }

    public float getFrontZ() {
        return frontZ;
    }

    public void setFrontZ(float value) {
        frontZ = value;
    }

    public float getBackZ() {
        return backZ;
    }

    public void setBackZ(float value) {
        backZ = value;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float value) {
        density = value;
    }

    public void ctVectorUpdated() {
        // Only rows made so far. Before the first stage add there are none.
        for (DisplayObject row : getChildren()) DisplayUtil.applyColorTransform(row, ctVector);
    }

    public void setPlay(boolean play) {
        timer.setRunning(play);
    }

    @Override
    protected void doStageAdded() {
        // Rows are made once. Later changes to depth, density or scale do not rebuild them.
        if (!getChildren().isEmpty()) return;
        // For example, frontZ 1, backZ 5, density 2 give 8 rows at z 1, 1.5, … 4.5. There is
        // always at least one row.
        int count = Math.max(1, Math.round((backZ - frontZ) * density));
        for (int i = 0; i < count; i++) {
            // Rows never reach backZ, and frontZ has to be above 0 for the divisions below.
            float z = frontZ + (backZ - frontZ) * i / count;
            TextureBitmap row = new TextureBitmap(new TextureRegion(texture, new FloatRect(0f, 0f, texture.getWidth(), texture.getHeight())));
            // For example, eyeY 100, focalLength 2, z 4 put the row 50 below the horizon at half
            // the identity scale.
            row.setY(eyeY * focalLength / z);
            row.setScale(waveIdentityScale * focalLength / z);
            addChild(row);
        }
        ctVectorUpdated();
        sway(0);
    }

    @Override
    protected void doDispose() {
        timer.dispose();
    }

    private void sway(long ms) {
        // Phase is counted in periods. With 3000 ms, a 40 ms tick adds 1/75.
        phase += ms / (float) periodMs;
        for (int i = 0; i < getChildren().size(); i++) {
            DisplayObject row = getChildAt(i);
            // Each row is 0.37 of a period apart, so rows do not sway in step. Scaling by row size
            // makes far rows sway less.
            row.setX((float) Math.sin(2 * Math.PI * (phase + i * 0.37f)) * waveShiftXDiameter / 2f * row.getScaleY());
        }
    }
}
