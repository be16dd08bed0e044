package rs.lib.mp.pixi;

import core.Dispatcher;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.RsThread;

/**
 * A node of the scene graph: position, scale, rotation (radians) around a pivot, alpha,
 * visibility and a colour transform, combined with the parent's into the world transform. It
 * learns when it is added to a parent and to a stage, takes touches on {@link #onMotion} when
 * interactive, and lays itself out when invalidated.
 */
public class DisplayObject {
    public String name;
    /** Anything the owner keeps with this object. */
    public Object data;
    /** The parent container, or null. */
    public DisplayObjectContainer parent;
    public final Signal<RsMotionEvent> onMotion = new Signal<>();

    private final RsThread threadController;
    private GlStage stage;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean interactive;
    private boolean renderable;
    private FloatRect hitRect;
    private float[] colorTransform;
    private float[] compositeColorTransform;
    private boolean colorTransformInvalid;
    private boolean initialized;
    private boolean invalid;
    private boolean disposed;

    /** Row-major 3x3 affine transform to stage coordinates: x' = a*x + b*y + tx, y' = c*x + d*y + ty. */
    private final float[] worldTransform = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
    private float worldAlpha = 1f;

    public DisplayObject() {
        // Off any dispatcher thread, the object is assigned to the main thread.
        RsThread current = Dispatcher.getCurrentOrNull();
        threadController = current != null ? current : Dispatcher.main();
    }

    /** The thread the object was made on, where it lives. */
    public RsThread getThreadController() {
        return threadController;
    }

    public GlStage getStage() {
        return stage;
    }

    /** Sets the stage reference alone, as a stage does for itself. */
    public void setStage(GlStage stage) {
        this.stage = stage;
    }

    /** Attaches this object and its children to a stage, or detaches them for null. */
    public void setStageRoot(GlStage root) {
        // Reattaching to the same stage does nothing.
        if (stage == root) return;
        if (stage != null) {
            // On a move between stages, removal is signalled first, while the old stage is still
            // set.
            stageRemoved();
            stage = null;
        }
        if (root != null) {
            stage = root;
            // init runs before stageAdded, so doInit always precedes the first doStageAdded.
            init();
            stageAdded(root);
        }
    }

    void stageAdded(GlStage root) {
        doStageAdded();
        // An invalidate made while off stage only set the flag. It is queued with the stage here.
        if (invalid) root.getBoxManager().invalidate(this);
    }

    void stageRemoved() {
        doStageRemoved();
    }

    /** Initializes the object once: on first reaching a stage, or earlier when a caller asks. */
    public void init() {
        if (initialized) return;
        // The flag is set before doInit, so an init called again from inside doInit returns at
        // once.
        initialized = true;
        doInit();
    }

    public boolean isInited() {
        return initialized;
    }

    /** Called once, from {@link #init}. */
    protected void doInit() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    /** Called when the object is added to a parent. */
    protected void doAdded() {
    }

    // ----- geometry

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    /** The widest the object may draw; only a text wraps to it, other objects keep their size. */
    public void setMaxWidth(float value) {
    }

    /** The scale of an object scaled alike on both axes. */
    public float getScale() {
        // Returns scaleX alone, so when the two scales differ, scaleY is ignored.
        return scaleX;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    /** The world transform, valid after {@link #updateTransform}. */
    public float[] getWorldTransform() {
        return worldTransform;
    }

    public float getWorldAlpha() {
        return worldAlpha;
    }

    /** Combines the parent's world transform with this object's own. */
    public void updateTransform() {
        // Reads the parent's stored world transform without updating it. Parents must be updated
        // first, as updateTransformChain does.
        float[] p = parent != null ? parent.getWorldTransform() : null;
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        // local: translate(x, y) * rotate * scale * translate(-pivot)
        float a = cos * scaleX;
        float b = -sin * scaleY;
        float c = sin * scaleX;
        float d = cos * scaleY;
        float tx = x - (a * pivotX + b * pivotY);
        float ty = y - (c * pivotX + d * pivotY);
        float[] w = worldTransform;
        if (p == null) {
            w[0] = a; w[1] = b; w[2] = tx;
            w[3] = c; w[4] = d; w[5] = ty;
            worldAlpha = alpha;
        } else {
            // World = parent x local, so the parent's transform applies after this object's own.
            w[0] = p[0] * a + p[1] * c;
            w[1] = p[0] * b + p[1] * d;
            w[2] = p[0] * tx + p[1] * ty + p[2];
            w[3] = p[3] * a + p[4] * c;
            w[4] = p[3] * b + p[4] * d;
            w[5] = p[3] * tx + p[4] * ty + p[5];
            // Alphas multiply down the tree: 0.5 under a parent at 0.5 gives 0.25.
            worldAlpha = parent.getWorldAlpha() * alpha;
        }
    }

    /** A length in this object's coordinates as a length on the stage, by the world transform's scale. */
    public float distanceLocalToGlobal(float distance) {
        // The length of the transformed x axis, so a scale of 2 rotated 90 degrees gives 2. A
        // different y scale is ignored.
        return distance * (float) Math.hypot(worldTransform[0], worldTransform[3]);
    }

    /** Maps a point from this object's coordinates to the stage's, into {@code out}. */
    public TouchPoint localToGlobal(TouchPoint local, TouchPoint out) {
        // Recomputes every transform from the root down on each call.
        updateTransformChain();
        float[] w = worldTransform;
        float lx = local.x;
        float ly = local.y;
        out.x = w[0] * lx + w[1] * ly + w[2];
        out.y = w[3] * lx + w[4] * ly + w[5];
        return out;
    }

    public TouchPoint localToGlobal(TouchPoint local) {
        return localToGlobal(local, new TouchPoint());
    }

    /** Maps a point from the stage's coordinates to this object's, into {@code out}. */
    public TouchPoint globalToLocal(TouchPoint global, TouchPoint out) {
        updateTransformChain();
        float[] w = worldTransform;
        // The inverse of the 2x2 part. For rotation and scale, det is scaleX * scaleY.
        float det = w[0] * w[4] - w[1] * w[3];
        float gx = global.x - w[2];
        float gy = global.y - w[5];
        out.x = (w[4] * gx - w[1] * gy) / det;
        out.y = (w[0] * gy - w[3] * gx) / det;
        return out;
    }

    public TouchPoint globalToLocal(TouchPoint global) {
        return globalToLocal(global, new TouchPoint());
    }

    /** Brings the world transforms from the root down to this object up to date. */
    private void updateTransformChain() {
        // The cast lets the private method be reached on the parent.
        if (parent != null) ((DisplayObject) parent).updateTransformChain();
        updateTransform();
    }

    // ----- appearance

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRenderable() {
        return renderable;
    }

    public void setRenderable(boolean renderable) {
        this.renderable = renderable;
    }

    /** Four multipliers (r, g, b, a) then four offsets, or null for none. */
    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] colorTransform) {
        this.colorTransform = colorTransform;
        colorTransformInvalid = true;
    }

    /** The colour transform, made as the identity if there was none, to be changed in place. */
    public float[] requestColorTransform() {
        // Marked invalid because the caller changes the array in place.
        if (colorTransform == null) colorTransform = ColorUtils.newColorTransform();
        colorTransformInvalid = true;
        return colorTransform;
    }

    /** Takes in the changes made in place to the transform that requestColorTransform gave. */
    public void applyColorTransform() {
        // Only marks the transform. The changes are taken in at the next updateColorTransform.
        colorTransformInvalid = true;
    }

    /** This object's transform combined with its parents', or null when only its own applies. */
    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public void setCompositeColorTransform(float[] compositeColorTransform) {
        this.compositeColorTransform = compositeColorTransform;
    }

    public boolean isColorTransformInvalid() {
        return colorTransformInvalid;
    }

    public void setColorTransformInvalid(boolean colorTransformInvalid) {
        this.colorTransformInvalid = colorTransformInvalid;
    }

    /** Tints with a 0xRRGGBB colour: the transform's multipliers take the colour, its offsets 0. */
    public void setColor(int color) {
        ColorUtils.setColor(requestColorTransform(), color);
    }

    public int getColor() {
        // With no transform the colour reads as white.
        return colorTransform == null ? 0xffffff : ColorUtils.getColor(colorTransform);
    }

    /** Brings the composite colour transform up to date with the parent's. */
    public void updateColorTransform() {
        float[] parentTransform = parent != null ? parent.getCompositeColorTransform() : null;
        if (parentTransform == null) {
            // Shares the object's own array, not a copy, or null.
            compositeColorTransform = colorTransform;
        } else if (colorTransform == null) {
            // Shares the parent's composite array.
            compositeColorTransform = parentTransform;
        } else {
            // A new array each time both transforms exist.
            compositeColorTransform = ColorUtils.concat(colorTransform, parentTransform, ColorUtils.newColorTransform());
        }
        colorTransformInvalid = false;
    }

    // ----- touch

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public FloatRect getHitRect() {
        return hitRect;
    }

    public void setHitRect(FloatRect hitRect) {
        this.hitRect = hitRect;
    }

    /** Whether touches are tested against this object's area. */
    public boolean wantHitTest() {
        return hitRect != null;
    }

    /** Whether a point in this object's coordinates lies on it. */
    public boolean hitTest(float localX, float localY) {
        // Without a hit rectangle nothing hits.
        return hitRect != null && hitRect.contains(localX, localY);
    }

    public Signal<RsMotionEvent> getOnMotion() {
        return onMotion;
    }

    /** Called for a touch that reached this object, before {@link #onMotion} is dispatched. */
    protected void doMotion(RsMotionEvent e) {
    }

    void motion(RsMotionEvent e) {
        // doMotion runs before the listeners.
        doMotion(e);
        onMotion.dispatch(e);
    }

    // ----- layout

    /** Marks the layout out of date; the stage validates it before the next frame. */
    public void invalidate() {
        invalid = true;
        // Off stage only the flag is set. stageAdded queues it later.
        if (stage != null) stage.getBoxManager().invalidate(this);
    }

    /** Lays out now when the layout is out of date. */
    public void validate() {
        if (!invalid) return;
        // Cleared before layout, so an invalidate made during layout is not lost.
        invalid = false;
        layout();
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void layout() {
        doLayout();
    }

    protected void doLayout() {
    }

    // ----- life

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // A second dispose does nothing.
        if (disposed) return;
        disposed = true;
        // Leaves the parent before doDispose. Motion listeners are dropped last.
        if (parent != null) parent.removeChild(this);
        doDispose();
        onMotion.removeAll();
    }

    protected void doDispose() {
    }
}
