package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.GlStage;
import tween.Tween;

/**
 * A piece of a landscape, bound on attach to the display object at its path ("house_mc",
 * "house_mc/light_mc") in its parent part's container. It holds child parts, follows the
 * landscape's context, plays and pauses with it and hears its special events.
 */
public class LandscapePart {
    public String name;
    public String path;
    public DisplayObject dob;
    public LandscapePart parent;
    public boolean isAttached;
    /** Attached once at least: {@link #doStart} has run. */
    public boolean isStarted;
    /** When the tree holds nothing at the path, a container of that name is made for the part. */
    public boolean wantContainer;
    /** Whether the part's object takes touches; false keeps them off it. */
    public boolean interactive = true;
    /** The part's place in vector units (the manifest's), NaN for the place the art gives. */
    public float vectorX = Float.NaN;
    public float vectorY = Float.NaN;
    protected LandscapeContext context;
    protected Landscape landscape;
    private final List<LandscapePart> children = new ArrayList<>();
    /** An object that the part made for itself: disposed when the part detaches. */
    protected DisplayObject createdDob;
    private float distance = Float.NaN;
    private float parallaxDistance = Float.NaN;

    public LandscapePart() {
        this(null);
    }

    public LandscapePart(String path) {
        this(path, null);
    }

    public LandscapePart(String path, String name) {
        this.path = path;
        // The name falls back to the path.
        this.name = name != null ? name : path;
    }

    public void add(LandscapePart part) {
        children.add(part);
        part.parent = this;
        // A child added to an attached part is attached at once.
        if (isAttached) part.attach(landscape);
    }

    public void remove(LandscapePart part) {
        if (part.isAttached) part.detach();
        children.remove(part);
        part.parent = null;
    }

    /** Takes out all the child parts. */
    public void removeChildren() {
        // The list is copied because remove changes it.
        for (LandscapePart child : new ArrayList<>(children)) remove(child);
    }

    public List<LandscapePart> getChildren() {
        return children;
    }

    /** Binds the part and its children to the landscape's tree. */
    public void attach(Landscape landscape) {
        this.landscape = landscape;
        context = landscape.getContext();
        // Top-level parts look up their objects in the view's content.
        DisplayObjectContainer container = parent != null ? parent.getContainer() : landscape.getView().getContent();
        if (path != null) {
            dob = find(container, path);
            if (dob == null && wantContainer) {
                createdDob = new DisplayObjectContainer();
                createdDob.name = path;
                container.addChild(createdDob);
                dob = createdDob;
            }
        }
        // Only turns touches off; true leaves the object as the tree made it.
        if (dob != null && !interactive) dob.setInteractive(false);
        isAttached = true;
        // started once, before the first doAttach, so that doAttach finds what doStart made
        if (!isStarted) {
            isStarted = true;
            doStart();
        }
        doAttach();
        doAttachDob();
        // Set after doAttachDob, so an object made there is placed too. vectorX 100 at vector
        // scale 2 gives x 200.
        if (dob != null && !Float.isNaN(vectorX)) dob.setX(vectorX * getVectorScale());
        if (dob != null && !Float.isNaN(vectorY)) dob.setY(vectorY * getVectorScale());
        // children that the part added in doAttach are attached already
        for (LandscapePart child : new ArrayList<>(children)) {
            if (!child.isAttached) child.attach(landscape);
        }
        // Play starts last, once the whole subtree is attached.
        if (landscape.isPlay()) doPlay(true);
    }

    public void detach() {
        if (!isAttached) return;
        // Children go first, then this part pauses, then its own detach runs while dob is still
        // set.
        for (LandscapePart child : children) child.detach();
        if (landscape.isPlay()) doPlay(false);
        doDetach();
        if (dob != null) doDetachDob();
        // Only an object the part made is disposed; one found in the tree stays.
        if (createdDob != null) createdDob.dispose();
        createdDob = null;
        dob = null;
        isAttached = false;
    }

    public void dispose() {
        // Detaching first lets doDetach run before doDispose.
        detach();
        for (LandscapePart child : children) child.dispose();
        doDispose();
    }

    void setPlay(boolean play) {
        // Play changes are ignored while detached; attach starts play itself.
        if (!isAttached) return;
        doPlay(play);
        for (LandscapePart child : children) child.setPlay(play);
    }

    void contextChange(LandscapeContextDelta delta) {
        if (!isAttached) return;
        doLandscapeContextChange(delta);
        // Copied because a handler may add or remove children.
        for (LandscapePart child : new ArrayList<>(children)) child.contextChange(delta);
    }

    boolean specialEvent(String name) {
        // Depth-first, this part before its children; the first handler to return true stops the
        // search.
        if (doSpecialEvent(name)) return true;
        for (LandscapePart child : children) {
            if (child.specialEvent(name)) return true;
        }
        return false;
    }

    /** Where children find their objects: this part's object, else its parent's container. */
    public DisplayObjectContainer getContainer() {
        if (dob instanceof DisplayObjectContainer) return (DisplayObjectContainer) dob;
        return parent != null ? parent.getContainer() : landscape.getView().getContent();
    }

    public LandscapeContext getContext() {
        return context;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public RenderTexture getView() {
        return landscape.getView();
    }

    /** The stage the landscape is on; while it is not on one yet, the stage of the thread it is built on. */
    public GlStage getStage() {
        GlStage stage = landscape.getStage();
        // Parts built before the landscape is on a stage get the current thread's stage.
        return stage != null ? stage : GlStage.Companion.getCurrentStage();
    }

    public float getVectorScale() {
        return getView().getVectorScale();
    }

    public boolean isPlay() {
        return landscape != null && landscape.isPlay();
    }

    public float getDistance() {
        // NaN falls back to the view's default distance once there is a landscape.
        if (Float.isNaN(distance) && landscape != null) return getView().getDefaultDistance();
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getParallaxDistance() {
        return parallaxDistance;
    }

    public void setParallaxDistance(float parallaxDistance) {
        this.parallaxDistance = parallaxDistance;
    }

    /** Colours the object as the air and light do at the distance. */
    public void setDistanceColorTransform(DisplayObject dob, float distance) {
        context.computeColorTransform(dob.requestColorTransform(), distance);
        dob.applyColorTransform();
    }

    public void setDistanceColorTransform(DisplayObject dob, float distance, String layer) {
        context.computeColorTransform(dob.requestColorTransform(), distance, layer);
        dob.applyColorTransform();
    }

    /** A new object of the landscape's tree exported under the key, or null. */
    public DisplayObject buildDobForKeyOrNull(String key) {
        return landscape.getSpriteTree().findNode(key) != null ? landscape.getSpriteTree().createByKey(key) : null;
    }

    protected void doAttach() {
    }

    protected void doDetach() {
    }

    /** Called on attach after {@link #doAttach}: a part that builds its own object does it here. */
    protected void doAttachDob() {
    }

    /** Called on detach while the part still has its object. */
    protected void doDetachDob() {
    }

    /** Called after the first attach. */
    protected void doStart() {
    }

    protected void doDispose() {
    }

    protected void doPlay(boolean play) {
    }

    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
    }

    /** A part that mirrors the parallax of its view does it here. */
    protected void doReflectParallax() {
    }

    /** True when the part handled the event. */
    protected boolean doSpecialEvent(String name) {
        return false;
    }

    /** The object at a path of names, each a child of the one before. */
    public static DisplayObject find(DisplayObjectContainer container, String path) {
        DisplayObject result = container;
        for (String name : path.split("/")) {
            // A path that runs through a non-container or a missing name gives null.
            if (!(result instanceof DisplayObjectContainer)) return null;
            result = ((DisplayObjectContainer) result).getChildByNameOrNull(name);
        }
        return result;
    }

    /** The content y of the line between the sky and the land: the manifest's horizon level. */
    public float getSplitterY() {
        // The horizon level is in vector units, scaled into content units.
        return landscape.getDefinition().getManifest().getHorizonLevel() * getVectorScale();
    }

    /** The height of the landscape's art in the content. */
    public float getContentHeight() {
        return landscape.getDefinition().getHeight() * getVectorScale();
    }

    /** The user's framing of the part's content (scale, then x and y offsets), or null for its own. */
    public float[] transform;

    /**
     * Frames the content by {@code t}, {@code factor} of the way from its own framing: 1 shows the
     * framing, 0 the landscape's own.
     */
    public void applyTransform(float[] t, float factor) {
        DisplayObjectContainer content = getContainer();
        // Scale goes from 1 to t[0] and offsets from 0 to t[1] and t[2]. With t = {2, 10, 20} and
        // factor 0.5, this gives scale 1.5, x 5 and y 10.
        content.setScaleX(1f + (t[0] - 1f) * factor);
        content.setScaleY(1f + (t[0] - 1f) * factor);
        content.setX(t[1] * factor);
        content.setY(t[2] * factor);
    }

    /** The part's tweens, made on first use. */
    public TweenHost getTweenHost() {
        // Bound to the container at first use; a later change of the container is not followed.
        if (tweenHost == null) tweenHost = new TweenHost(getContainer());
        return tweenHost;
    }

    private TweenHost tweenHost;

    /** Tweens of a part's container: its alpha tween fades the part in and out. */
    public static class TweenHost {
        private final Tween alphaTween;

        TweenHost(final DisplayObject dob) {
            alphaTween = new Tween(new Tween.Property() {
                public float get() {
                    return dob.getAlpha();
                }

                public void set(float value) {
                    dob.setAlpha(value);
                }
            });
        }

        public Tween getAlphaTween() {
            return alphaTween;
        }
    }
}
