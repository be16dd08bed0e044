package landscapeui;

import app.hud.LandscapeView;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiContainer;
import timer.DelayTimer;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.mp.model.options.UiOptions;

/**
 * Opens and closes the inspector's folder on the landscape view: a tap on the temperature
 * indicator animates it open or closed, a drag of the panel under the landscape moves it
 * ({@link #startDrag}, {@link #setOpenProgress}, then {@link #completeDrag} or {@link #finishDrag}).
 * The HUD's inspector option remembers whether it is open.
 */
public class ForecastPanelLayout {
    /** How long a full open or close takes, in ms. */
    private static final long ANIMATION_MS = 250;
    /**
     * Each frame advances by the real elapsed time, not by FRAME_MS.
     */
    private static final long FRAME_MS = 16;

    private final LandscapeView view;
    private final ClassicInspector inspector;
    private final TemperatureIndicator temperatureIndicator;
    private final InspectorFolder folder;
    private final DelayTimer timer = new DelayTimer(FRAME_MS);
    private boolean animating;
    private boolean animationToOpen;
    private long lastFrameTime;

    private final EventListener<Object> indicatorListener;

    private final EventListener<Event> tickListener = e -> onFrame();

    public ForecastPanelLayout(LandscapeView view, ClassicInspector inspector, TemperatureIndicator temperatureIndicator) {
        this.view = view;
        this.inspector = inspector;
        this.temperatureIndicator = temperatureIndicator;
        folder = new InspectorFolder(inspector, temperatureIndicator);
        // The folder starts in the state the HUD option remembers.
        folder.setOpen(UiOptions.hud.inspector.isVisible());
        indicatorListener = e -> {
            // A tap is ignored while the indicator is not expandable.
            if (!temperatureIndicator.isExpandable()) return;
            // A tap animates toward the opposite of the current state.
            finishDrag(!folder.isOpen());
        };
        temperatureIndicator.onAction.add(indicatorListener);
        timer.onTick.add(tickListener);
    }

    public InspectorFolder getFolder() {
        return folder;
    }

    /** The folder, under the name that the tutorials use. */
    public InspectorFolder getInspectorFolder() {
        return folder;
    }

    /** The folder's header: the temperature indicator that opens it. */
    public TemperatureIndicator getFolderView() {
        return temperatureIndicator;
    }

    public TemperatureIndicator getTemperatureIndicator() {
        return temperatureIndicator;
    }

    public ClassicInspector getInspector() {
        return inspector;
    }

    /** What the HUD's controls at the right keep clear of: the folder. */
    public UiContainer getAnchor() {
        return folder;
    }

    /** Whether the folder is open. */
    public InspectorFolder getPanelState() {
        return folder;
    }

    public boolean isAnimating() {
        return animating;
    }

    public float getOpenProgress() {
        return folder.getOpenProgress();
    }

    public void setOpenProgress(float value) {
        folder.setOpenProgress(value);
        view.invalidate();
    }

    /** A drag begins: a running animation stops where it is, and the inspector shows. */
    public void startDrag(boolean toOpen) {
        // The animation stops without snapping to an end, so the drag continues from the current
        // progress.
        stopAnimation();
        inspector.setVisible(true);
    }

    /** The drag ended at an end: the folder is open at 1, closed at 0. */
    public void completeDrag() {
        // Only exactly 1 counts as open; any other progress closes the folder.
        setOpen(folder.getOpenProgress() == 1f);
        temperatureIndicator.setExpandable(true);
    }

    /** The drag ended between the ends: the folder animates to open or to closed. */
    public void finishDrag(boolean toOpen) {
        // During a running animation, this only sets its direction; the timer and frame clock keep
        // running.
        animationToOpen = toOpen;
        if (!animating) {
            animating = true;
            // The clock restarts so the first step is measured from now.
            lastFrameTime = System.currentTimeMillis();
            inspector.setVisible(true);
            timer.start();
        }
    }

    private void onFrame() {
        if (!animating) return;
        long now = System.currentTimeMillis();
        // For example, 16 ms elapsed makes a step of 0.064, so a full run takes about 16 frames.
        float step = (now - lastFrameTime) / (float) ANIMATION_MS;
        lastFrameTime = now;
        float progress = folder.getOpenProgress() + (animationToOpen ? step : -step);
        // Reaching or passing an end snaps to the target state instead of setting an overshooting
        // progress.
        if (progress >= 1f || progress <= 0f) {
            stopAnimation();
            setOpen(animationToOpen);
            // Expandable again, so the next tap is taken.
            temperatureIndicator.setExpandable(true);
            return;
        }
        setOpenProgress(progress);
    }

    private void stopAnimation() {
        animating = false;
        timer.stop();
    }

    private void setOpen(boolean open) {
        folder.setOpen(open);
        // The option is written only when it differs from the new state.
        if (UiOptions.hud.inspector.isVisible() != open) UiOptions.hud.inspector.setEnabled(open);
        view.invalidate();
    }

    /** Follows the inspector option, unless the folder is moving. */
    public void update() {
        // During an animation the option is left alone, and the animation writes it at its end.
        if (animating) return;
        boolean open = UiOptions.hud.inspector.isVisible();
        if (folder.isOpen() != open) setOpen(open);
    }

    public void dispose() {
        // Stopping first clears the animating flag, so no frame can run while the timer is
        // disposed and the folder goes.
        stopAnimation();
        timer.dispose();
        temperatureIndicator.onAction.remove(indicatorListener);
        folder.dispose();
    }
}
