package yo.lib.gl.ui.inspector;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.gl.ui.TemperatureIndicator;

/**
 * The inspector's folder: its header, the temperature indicator at the right, and under it the
 * full inspector, shown as far as the open progress goes (0 closed, the header alone; 1 open).
 * {@link #onAction} tells each time the folder opens or closes.
 */
public class InspectorFolder extends UiContainer {
    public final Signal<Event> onAction = new Signal<>();

    private final Inspector fullView;
    private final TemperatureIndicator header;
    private boolean open;
    private float openProgress;
    private int stageHorizontalMargin;

    public InspectorFolder(Inspector fullView, TemperatureIndicator header) {
        this.fullView = fullView;
        this.header = header;
        name = "inspectorFolder";
        buttonMode = false;
        fullView.setVisible(false);
        addChild(fullView);
        addChild(header);
    }

    /** The inspector in the folder. */
    public Inspector getFullView() {
        return fullView;
    }

    public TemperatureIndicator getHeader() {
        return header;
    }

    /** The background under the open folder. */
    public void setSkin(DisplayObject skin) {
        setDefaultSkin(skin);
    }

    public boolean isOpen() {
        return open;
    }

    /** Opens or closes the folder at once; the change is told on {@link #onAction}. */
    public void setOpen(boolean value) {
        // The progress is set before the early return, so a folder caught between 0 and 1 still
        // snaps to fully open or closed when open already has that value.
        setOpenProgress(value ? 1f : 0f);
        if (open == value) return;
        open = value;
        // Only a real change is told, so setting the same value twice dispatches once.
        onAction.dispatch(new Event(value ? "open" : "close"));
    }

    public float getOpenProgress() {
        return openProgress;
    }

    /** Shows the inspector as far as the progress, 0..1, fading it in. */
    public void setOpenProgress(float value) {
        if (openProgress == value) return;
        openProgress = value;
        // At 0 the inspector is hidden, not just transparent, so a closed folder neither draws it
        // nor lays it out.
        fullView.setVisible(value > 0);
        fullView.setAlpha(value);
        invalidate();
    }

    /** The space kept at each side of the inspector, in stage pixels. */
    public void setStageHorizontalMargin(int value) {
        if (stageHorizontalMargin == value) return;
        stageHorizontalMargin = value;
        invalidate();
    }

    /** The screen turned: the inspector lays its pages out again for the new width. */
    public void wasRotated() {
        fullView.invalidateAll();
        invalidate();
    }

    /**
     * The header at the top right; the inspector under it, across the folder less the margins. The
     * folder is as high as the header and the open part of the inspector.
     */
    @Override
    protected void doLayout() {
        float width = getWidth();
        // The header is validated first so its width is known before it is placed against the
        // right margin.
        header.validate();
        header.setX(width - stageHorizontalMargin - header.getWidth());
        header.setY(0);
        float height = header.getHeight();
        if (openProgress > 0) {
            fullView.setWidth(width - 2 * stageHorizontalMargin);
            fullView.validate();
            fullView.setX(stageHorizontalMargin);
            fullView.setY(height);
            // With a header 40 high, an inspector 300 high and progress 0.5, the folder is 40 +
            // 150 = 190 high.
            height += fullView.getHeight() * openProgress;
        }
        setSizeInternal(width, height, true);
    }
}
