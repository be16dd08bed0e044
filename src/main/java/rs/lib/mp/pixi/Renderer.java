package rs.lib.mp.pixi;

import android.content.Context;
import android.os.SystemClock;

import core.AppContext;
import core.Dispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.RsThread;

/**
 * Draws a stage with GL, a frame per {@link #render} call on the GL thread: it runs the queued
 * work, lays out what is invalid, brings the transforms up to date and walks the visible tree,
 * drawing each {@link TextureBitmap} as a quad and letting each {@link GlDisplayObject} draw
 * itself. Hidden objects are skipped with their children.
 */
public class Renderer {
    public final Signal<Event> onContextDropped = new Signal<>();
    public final Signal<Event> onContextCreated = new Signal<>();
    /** Told on the GL thread about once a second, with the frames of that second counted in {@link #getFps}. */
    public final Signal<Event> onStats = new Signal<>(true);

    private final String name;
    private final Context context;
    private final TextureManager textureManager = new TextureManager(this);
    private final ShaderFactory shaderFactory = new ShaderFactory();
    private final RenderQueue textureResources = new RenderQueue();
    private final RenderQueue renderResources = new RenderQueue();
    private final RenderQueue taskQueue = new RenderQueue();
    private RsThread threadController;
    private boolean threadControllerOwner;
    private GlStage stage;
    private RenderState renderState;
    private RenderTicker ticker;
    private boolean tickerCreated;
    private int width;
    private int height;
    private boolean surfaceReady;
    private boolean active = true;
    private boolean disposed;
    private int maxAnisotropy;
    /**
     * Used until setMaxTextureSize gives another value.
     */
    private int maxTextureSize = 2048;
    private int glVersion = 2;
    private int drawCount;
    private int quadCount;
    private int fps;
    private int statsFrames;
    /**
     * -1 means no frame counted yet; the first frame starts the window.
     */
    private long statsStartMs = -1;

    public Renderer(String name) {
        this.name = name;
        context = AppContext.get().getContext();
        // The current dispatcher thread, when there is one, becomes the thread controller;
        // otherwise the main one does.
        RsThread current = Dispatcher.getCurrentOrNull();
        threadController = current != null ? current : Dispatcher.main();
    }

    public String getName() {
        return name;
    }

    public Context getContext() {
        return context;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ShaderFactory getShaderFactory() {
        return shaderFactory;
    }

    /** GL textures to delete at the next frame. */
    public RenderQueue getTextureResources() {
        return textureResources;
    }

    /** Other GL objects to delete at the next frame. */
    public RenderQueue getRenderResources() {
        return renderResources;
    }

    /** Work queued with {@link #runLater}. */
    public RenderQueue getTaskQueue() {
        return taskQueue;
    }

    /** The GL thread. */
    public RsThread getThreadController() {
        return threadController;
    }

    public void setThreadController(RsThread threadController) {
        this.threadController = threadController;
    }

    public boolean isThreadControllerOwner() {
        return threadControllerOwner;
    }

    public void setThreadControllerOwner(boolean owner) {
        threadControllerOwner = owner;
    }

    public boolean hasStage() {
        return stage != null;
    }

    public GlStage getStage() {
        // Throws rather than returning null; hasStage checks first.
        if (stage == null) throw new IllegalStateException("Renderer has no stage");
        return stage;
    }

    public void setStage(GlStage stage) {
        this.stage = stage;
        // A stage set after the size is known gets it at once; before any size, it waits for
        // setSize.
        if (width != 0) stage.setSize(width, height);
    }

    public RenderState getRenderState() {
        return renderState;
    }

    public void setRenderState(RenderState renderState) {
        this.renderState = renderState;
    }

    /** Runs the work on the GL thread at the start of the next frame, and asks for the frame. */
    public void runLater(Runnable runnable) {
        taskQueue.add(runnable);
        // invalidate is empty in this class; the work runs at the next frame drawn.
        invalidate();
    }

    public void runLater(Function0<Unit> action) {
        runLater((Runnable) action::invoke);
    }

    /** Runs the work on the GL thread, outside the frame. */
    public void post(Runnable runnable) {
        threadController.post(runnable);
    }

    /** Runs the work on the GL thread: now when called there, else later. */
    public void execute(Runnable runnable) {
        threadController.execute(runnable);
    }

    public void execute(Function0<Unit> action) {
        execute((Runnable) action::invoke);
    }

    /** Runs the work where the GL context is current. */
    public void runInGlContext(Function0<Unit> action) {
        execute(action);
    }

    /** Whether frames are drawn only when asked for with {@link #invalidate}. */
    public boolean isRenderOnDemand() {
        return false;
    }

    /** Asks for a frame. */
    public void invalidate() {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (stage != null) stage.setSize(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSurfaceReady(boolean surfaceReady) {
        this.surfaceReady = surfaceReady;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    /** Frames are drawn only while active. */
    public void setActive(boolean active) {
        this.active = active;
        if (active) invalidate();
    }

    public boolean isActive() {
        return active;
    }

    public int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    public void setMaxAnisotropy(int maxAnisotropy) {
        this.maxAnisotropy = maxAnisotropy;
    }

    public int getMaxTextureSize() {
        return maxTextureSize;
    }

    public void setMaxTextureSize(int maxTextureSize) {
        this.maxTextureSize = maxTextureSize;
    }

    public int getGlVersion() {
        return glVersion;
    }

    public void setGlVersion(int glVersion) {
        this.glVersion = glVersion;
    }

    /** The display objects visited in the last frame. */
    public int getDrawCount() {
        return drawCount;
    }

    /** The quads drawn in the last frame. */
    public int getQuadCount() {
        return quadCount;
    }

    /** The frames drawn in the last second. */
    public int getFps() {
        return fps;
    }

    /** The GL memory of the textures, in MB. */
    public int getTextureMemory() {
        // Integer division rounds down: 1.5 MB reads as 1.
        return textureManager.getMemoryUsage() / 1048576;
    }

    /** True once disposed: there is nothing to draw to any more. */
    public boolean isNull() {
        return disposed;
    }

    public boolean isContextLost() {
        // render makes a new state on its next frame.
        return renderState == null;
    }

    /** Made once, on the first frame; null for none. */
    public RenderTicker createTicker() {
        return null;
    }

    /** Forgets the GL objects of a context that is gone; textures are uploaded again on use. */
    public void dropGlContext() {
        // Null here makes the next frame build a new RenderState with a new sprite program.
        renderState = null;
        textureManager.dropGlContext();
        shaderFactory.clear();
        // Queued deletes are dropped, not run, as their GL objects went with the context.
        textureResources.clear();
        renderResources.clear();
    }

    public void render() {
        // While inactive, or without a surface or stage, nothing runs: queued work waits and no
        // frame is counted.
        if (disposed || !active || !surfaceReady || stage == null) return;
        // Queued work runs before layout, so a task's changes show in this same frame.
        taskQueue.run();
        textureResources.run();
        renderResources.run();
        if (!tickerCreated) {
            tickerCreated = true;
            // createTicker is asked only once, even when it gives null.
            ticker = createTicker();
        }
        if (ticker != null) ticker.tick();
        // Layout before transforms, since layout moves and sizes the objects whose transforms
        // follow.
        stage.getBoxManager().validate();
        stage.updateTransform();
        // After a lost context the new state is made here, on the GL thread, before drawing.
        if (renderState == null) renderState = new RenderState(this);
        drawCount = 0;
        quadCount = 0;
        // The stage itself draws nothing; only its children are walked.
        renderState.beginFrame(width, height, stage.getBackgroundColorArray());
        for (DisplayObject child : stage.getChildren()) renderObject(child);
        countFrame();
    }

    private void countFrame() {
        long now = SystemClock.uptimeMillis();
        if (statsStartMs < 0) statsStartMs = now;
        statsFrames++;
        if (now - statsStartMs < 1000) return;
        // Frames over the real elapsed time: 61 frames in 1017 ms gives 60.
        fps = Math.round(statsFrames * 1000f / (now - statsStartMs));
        statsFrames = 0;
        statsStartMs = now;
        onStats.dispatch(new Event("stats"));
    }

    private void renderObject(DisplayObject dob) {
        // A zero alpha skips the whole subtree, which then adds nothing to drawCount.
        if (!dob.isVisible() || dob.getAlpha() <= 0f) return;
        drawCount++;
        dob.updateColorTransform();
        // A GL object draws itself and is not counted as a quad; its children are still walked.
        if (dob instanceof GlDisplayObject) {
            ((GlDisplayObject) dob).render(renderState);
        } else if (dob instanceof TextureBitmap && dob.isRenderable()) {
            // Counts only quads really drawn.
            if (renderState.drawBitmap((TextureBitmap) dob)) quadCount++;
        }
        if (dob instanceof DisplayObjectContainer) {
            // Children after their parent, so later ones draw on top.
            for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) renderObject(child);
        }
    }

    /** Releases the renderer; nothing is drawn after this. */
    public void dispose2() {
        // Afterwards render returns at once and isNull is true.
        disposed = true;
        surfaceReady = false;
    }
}
