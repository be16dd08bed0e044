package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.event.Event;

import java.util.ArrayList;
import java.util.List;

import graphics.gl.Projector;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeInfoDelta;

/**
 * A landscape: a view of its art with the parts that bring it to life, made by its definition's
 * factory. {@link #load} gives it its context and art and builds it (doInit), {@link #preload}
 * gathers what it loads besides its art, then {@link #attach} attaches its parts, adds its content
 * (doAttachContent) and tells it all is there (doContentReady). Then it follows the context and
 * its info, and plays while the screen does.
 */
public abstract class Landscape extends DisplayObjectContainer {
    /** Told each time the landscape starts or stops playing. */
    public final Signal<Object> onPlayChange = new Signal<>();
    /** Told when the landscape's view was laid out again, or its world changed. */
    public final Signal<Object> onChange = new Signal<>();
    /** Requests of the landscape to its host, e.g. "openAlarmClock" when its clock is tapped: a LandscapeHostEvent. */
    public final Signal<Event> onHostEvent = new Signal<>();
    private Renderer renderer;
    private LandscapeContext context;
    private LandscapeInfo definition;
    private SpriteTree spriteTree;
    private RenderTexture view;
    private Projector projector;
    private boolean play;
    private boolean attached;
    private final List<Task> loadTasks = new ArrayList<>();
    private final EventListener<DataEvent> contextListener = e -> {
        // The delta is cast before the attached check, so only a LandscapeContextDelta may be
        // dispatched.
        LandscapeContextDelta delta = (LandscapeContextDelta) e.data;
        // Changes before attach or after detach are dropped.
        if (!attached) return;
        view.parts.contextChange(delta);
        // Only a change of everything also tells the season.
        if (delta.all) doSeasonChange();
        onChange.dispatch(null);
    };
    private final EventListener<Object> infoListener = e -> {
        if (attached) doLandscapeInfoChange(new LandscapeInfoDelta());
    };

    /** Builds the landscape on its art. */
    public void load(Renderer renderer, LandscapeInfo definition, LandscapeContext context, SpriteTree spriteTree) {
        this.renderer = renderer;
        this.definition = definition;
        this.context = context;
        this.spriteTree = spriteTree;
        init();
        // The view is set only by attachTexture, so init has to install it or this line fails.
        view.setContent(spriteTree.getRoot());
    }

    /** Puts what the landscape loads besides its art into the parent task. */
    public void preload(CompositeTask parent) {
        doPreload(parent);
    }

    /** Attaches the parts and the content, and starts following the context and the info. */
    public void attach() {
        // The parts are attached before listening starts, so no context change reaches them
        // unattached.
        view.parts.attach(this);
        attached = true;
        context.onChange.add(contextListener);
        getInfo().getOnChange().add(infoListener);
        doAttachContent();
        // Content is added, then told ready, before the parts get the first full change.
        doContentReady();
        LandscapeContextDelta all = new LandscapeContextDelta();
        all.all = true;
        // One change of everything gives the parts the whole context at once.
        view.parts.contextChange(all);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public LandscapeContext getContext() {
        return context;
    }

    /** The landscape's definition: its factory and manifest. */
    public LandscapeInfo getDefinition() {
        return definition;
    }

    /** What the app keeps of the landscape: its id, its manifest's version, the user's choices (customJson). */
    public yo.lib.mp.model.landscape.LandscapeInfo getInfo() {
        // Looked up again on each call by the definition's id.
        return LandscapeInfoCollection.get(definition.getId());
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    /** The vertical swipes over the landscape, told by the host that shows it. */
    SwipeController swipeController;

    public SwipeController getSwipeController() {
        return swipeController;
    }

    /** Whether the landscape has been built on its art. */
    public boolean isInitialised() {
        return view != null;
    }

    public RenderTexture getView() {
        return view;
    }

    /** Where shots take their scale and overlay from: the view. */
    public RenderTexture getScope() {
        return view;
    }

    /** The part that holds the landscape's parts. */
    public LandscapePart getRootPart() {
        return view.parts;
    }

    /** Installs the view that the parts are attached in. */
    public void attachTexture(RenderTexture view) {
        this.view = view;
        addChild(view);
    }

    /** The size of the landscape in vector units. */
    public float getWidth() {
        return definition.getWidth();
    }

    public float getHeight() {
        return definition.getHeight();
    }

    public Projector getProjector() {
        return projector;
    }

    public void setProjector(Projector projector) {
        this.projector = projector;
    }

    /** A task of the landscape that runs on its own; it is cancelled if it still runs when the landscape goes. */
    public void addLoadTask(Task task) {
        loadTasks.add(task);
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        if (this.play == play) return;
        this.play = play;
        doPlayChange(play);
        // Parts that are not attached are not told.
        if (attached) view.parts.setPlay(play);
        // Told whether or not the landscape is attached.
        onPlayChange.dispatch(null);
    }

    /** Hands a command (a debug key) to the parts; the first that knows it handles it. */
    public void runCommand(String command) {
        if (attached) view.parts.specialEvent(command);
    }

    /** Poses the landscape for a shot, then runs the callback. */
    public void openShot(String shotId, Runnable callback) {
        // The base poses nothing and runs the callback at once.
        callback.run();
    }

    /** Starts a scripted scene. */
    public void openTrack(String trackId) {
    }

    public void detach() {
        // A second call does nothing; dispose and doBeforeChildrenDispose both call it.
        if (!attached) return;
        context.onChange.remove(contextListener);
        getInfo().getOnChange().remove(infoListener);
        // Play stops while the parts are still attached, so they stop before they are detached.
        setPlay(false);
        view.parts.detach();
        attached = false;
        doDetach();
    }

    protected void doPreload(CompositeTask parent) {
    }

    protected void doAttachContent() {
    }

    protected void doContentReady() {
    }

    protected void doPlayChange(boolean play) {
    }

    protected void doLandscapeInfoChange(LandscapeInfoDelta delta) {
    }

    protected void doSeasonChange() {
    }

    protected void doDetach() {
    }

    @Override
    protected void doDispose() {
        detach();
        for (Task task : loadTasks) {
            // Only tasks still running are cancelled.
            if (task.isRunning()) task.cancel();
        }
        // The view is null when the landscape was never built.
        if (view != null) view.parts.dispose();
        if (spriteTree != null) spriteTree.dispose();
        super.doDispose();
    }

    /** The parts let go of their objects while the tree is still whole. */
    @Override
    protected void doBeforeChildrenDispose() {
        detach();
    }
}
