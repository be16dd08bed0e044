package yo.lib.mp.gl.landscape.core;

import nd.LandscapeContext;
import nd.SoundHost;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.SpriteTree;

/**
 * A landscape: a view of its art with the parts that bring it to life, made by its
 * {@link LandscapeInfo}'s factory. {@link #load} gives it its context and art, builds it (doInit)
 * and attaches its parts; then it follows the context and plays while the screen does.
 */
public abstract class Landscape extends DisplayObjectContainer {
    private Renderer renderer;
    private SoundHost context;
    private LandscapeInfo info;
    private SpriteTree spriteTree;
    private RenderTexture view;
    private boolean play;
    private boolean attached;
    private final EventListener<LandscapeContext> contextListener = delta -> {
        if (attached) view.parts.contextChange(delta);
    };

    /** Builds the landscape on its art and attaches its parts to it. */
    public void load(Renderer renderer, LandscapeInfo info, SoundHost context, SpriteTree spriteTree) {
        this.renderer = renderer;
        this.info = info;
        this.context = context;
        this.spriteTree = spriteTree;
        init();
        view.setContent(spriteTree.getRoot());
        view.parts.attach(this);
        attached = true;
        context.onChange.add(contextListener);
        LandscapeContext all = new LandscapeContext();
        all.all = true;
        view.parts.contextChange(all);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public SoundHost getContext() {
        return context;
    }

    public LandscapeInfo getInfo() {
        return info;
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    public RenderTexture getView() {
        return view;
    }

    /** Where shots take their scale and overlay from: the view. */
    public RenderTexture getScope() {
        return view;
    }

    /** Installs the view that the parts are attached in. */
    public void attachTexture(RenderTexture view) {
        this.view = view;
        addChild(view);
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        if (this.play == play) return;
        this.play = play;
        doPlayChange(play);
        if (attached) view.parts.setPlay(play);
    }

    /** Hands a command (a debug key) to the parts; the first that knows it handles it. */
    public void runCommand(String command) {
        if (attached) view.parts.specialEvent(command);
    }

    /** Poses the landscape for a shot, then runs the callback. */
    public void openShot(String shotId, Runnable callback) {
        callback.run();
    }

    /** Starts a scripted scene. */
    public void openTrack(String trackId) {
    }

    public void detach() {
        if (!attached) return;
        context.onChange.remove(contextListener);
        setPlay(false);
        view.parts.detach();
        attached = false;
        doDetach();
    }

    protected void doPlayChange(boolean play) {
    }

    protected void doDetach() {
    }

    @Override
    protected void doDispose() {
        detach();
        if (view != null) view.parts.dispose();
        if (spriteTree != null) spriteTree.dispose();
        super.doDispose();
    }
}
