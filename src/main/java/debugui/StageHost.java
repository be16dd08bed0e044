package debugui;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.hud.LandscapeView;
import app.photo.landscape.BaseLandscapeController;
import app.render.GlStageRenderer;
import core.Dispatcher;
import rs.lib.mp.event.Event;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.thread.RsThread;
import yo.lib.mp.gl.core.CoreStage;

/**
 * Owns a window's GL surface view and the stage drawn on it: the renderer is set on the view, the
 * stage is made on the GL thread when the surface is first created, and touches on the view reach
 * the stage as RsMotionEvents on the stage thread: the thread that the renderer's callbacks first
 * came on, once the stage was made and sized.
 */
public class StageHost {
    private final GLSurfaceView surfaceView;
    private final GlStageRenderer renderer;
    private final StageController stageController = new StageController();
    /** The layer over the HUD where the stage's dialogs show. */
    public final OverlayController overlayController = new OverlayController();
    private final List<Runnable> stageReadyActions = new ArrayList<>();
    private boolean disposed;
    private RsThread stageThread;
    private LandscapeView landscapeView;
    /** Run on the main thread when a touch begins on the view, e.g. to restart the window's idle timers. */
    private Runnable onUserTouch;

    public StageHost(GLSurfaceView surfaceView, GlStage.StageFactory stageFactory) {
        this.surfaceView = surfaceView;
        // OpenGL ES 2; this must be set before setRenderer.
        surfaceView.setEGLContextClientVersion(2);
        renderer = new GlStageRenderer("main", surfaceView, stageFactory);
        // The first context is created once the stage exists and has its size.
        renderer.onContextCreated.add((EventListener<Event>) e -> onStageCreated());
        surfaceView.setRenderer(renderer);
        listenTouches();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void listenTouches() {
        surfaceView.setOnTouchListener((v, e) -> {
            int action;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    action = RsMotionEvent.DOWN;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    action = RsMotionEvent.UP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    action = RsMotionEvent.MOVE;
                    break;
                default:
                    // Any other action, including ACTION_CANCEL, becomes CANCEL.
                    action = RsMotionEvent.CANCEL;
            }
            // Runs on the main thread, where the touch listener is called, before the stage gets
            // the touch.
            if (action == RsMotionEvent.DOWN && onUserTouch != null) onUserTouch.run();
            // getX and getY read the first pointer, so a second finger's down or up carries the
            // first finger's position.
            RsMotionEvent rsEvent = new RsMotionEvent(action, e.getX(), e.getY());
            // Copied now, because the MotionEvent may be reused once the listener returns.
            long time = e.getEventTime();
            // Touches before the stage is ready are dropped, not queued, but they are still
            // consumed.
            if (isReady()) {
                stageThread.post(() -> {
                    // disposed is checked on the stage thread, because the post may run after
                    // dispose.
                    if (!disposed) getStage().handleTouchEvent(rsEvent, time);
                });
            }
            return true;
        });
    }

    private void onStageCreated() {
        // Only the first context creation counts; later ones neither change the thread nor run the
        // actions again.
        if (disposed || stageThread != null) return;
        RsThread current = Dispatcher.getCurrentOrNull();
        // Falls back to the renderer's thread controller when the callback arrives on no RsThread.
        stageThread = current != null ? current : renderer.getThreadController();
        // Copied and cleared before running, so an action that calls onStageReady is posted and
        // does not change the list being iterated.
        List<Runnable> actions = new ArrayList<>(stageReadyActions);
        stageReadyActions.clear();
        for (Runnable action : actions) action.run();
    }

    /** Runs the action on the stage thread once the stage exists. */
    public void onStageReady(Runnable action) {
        // Once the thread is known the action is always posted, never run inline, even from the
        // stage thread.
        if (stageThread != null) {
            stageThread.post(action);
            return;
        }
        // Held until the first context creation; dispose drops it.
        stageReadyActions.add(action);
    }

    /** The thread that the stage is changed on, or null before the stage exists. */
    public RsThread getStageThread() {
        return stageThread;
    }

    public GlStageRenderer getRenderer() {
        return renderer;
    }

    public boolean hasStage() {
        // The stage counts only once its thread is known.
        return renderer.hasStage() && stageThread != null;
    }

    public CoreStage getStage() {
        return (CoreStage) renderer.getStage();
    }

    /** Whether the surface exists and the stage is made, so the stage can be shown. */
    public boolean isReady() {
        return renderer.isSurfaceReady() && hasStage();
    }

    public GLSurfaceView surfaceView() {
        return surfaceView;
    }

    public StageController stageController() {
        return stageController;
    }

    public void setOnUserTouch(Runnable onUserTouch) {
        this.onUserTouch = onUserTouch;
    }

    /** The window's view on the stage, set once the stage exists. */
    public LandscapeView getLandscapeView() {
        // Throws instead of returning null before setLandscapeView or after dispose.
        if (landscapeView == null) throw new IllegalStateException("landscapeView not created");
        return landscapeView;
    }

    public void setLandscapeView(LandscapeView landscapeView) {
        this.landscapeView = landscapeView;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        stageReadyActions.clear();
        surfaceView.setOnTouchListener(null);
        landscapeView = null;
        // The renderer is disposed on the stage thread; before the stage exists nothing is posted.
        if (hasStage()) stageThread.post(() -> renderer.dispose2());
    }

    /** The stage as the window drives it: its renderer, its invalidation and its pauses. */
    public class StageController {
        public CoreStage requireStage() {
            return getStage();
        }

        /** The landscape's pauses: each pause needs a matching resume before it plays again. */
        public BaseLandscapeController pauseController() {
            // Throws while no landscape view is set.
            return getLandscapeView().landscapeController;
        }

        public void invalidate() {
            // Ignored before the stage exists.
            if (hasStage()) renderer.invalidate();
        }
    }

    /** Keeps the stage's overlay layer: over the HUD, hidden while it shows nothing. */
    public class OverlayController {
        private UiContainer overlay;

        /** The overlay layer, put on top of the stage on first use. */
        public UiContainer getOverlay() {
            // Made on the first call, so getStage must return the stage by then.
            if (overlay == null) {
                overlay = new UiContainer();
                overlay.name = "overlay";
                overlay.setVisible(false);
                getStage().addChild(overlay);
            }
            return overlay;
        }
    }
}
