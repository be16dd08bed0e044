package rs.lib.mp.gl.ui;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.RsMotionEvent;

/**
 * Turns the pages of the component it is attached to: a horizontal drag over it of more than a
 * quarter of its width, let go, selects the next page (to the left) or the previous one, and
 * {@link #onSwipe} tells it.
 */
public class SwipeController {
    public final Signal<Object> onSwipe = new Signal<>();
    public boolean enabled;

    private UiComponent target;
    private int pageCount = 1;
    private int selectedIndex;
    private float startX;
    private boolean tracking;
    private final EventListener<RsMotionEvent> onMotion = this::handleMotion;

    public void attach(UiComponent target) {
        // Detaching first keeps the listener on one target only.
        detach();
        this.target = target;
        target.getOnMotion().add(onMotion);
    }

    public void detach() {
        if (target == null) return;
        target.getOnMotion().remove(onMotion);
        target = null;
        tracking = false;
    }

    public void dispose() {
        detach();
        onSwipe.removeAll();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** The state the swipes left: here the selected page; a subclass tells its own. */
    public int getState() {
        return selectedIndex;
    }

    public void setPageCount(int count) {
        // At least one page. A count of 0 becomes 1, and the selected index is pulled inside the
        // range.
        pageCount = Math.max(1, count);
        selectedIndex = Math.min(selectedIndex, pageCount - 1);
    }

    private void handleMotion(RsMotionEvent e) {
        if (!enabled || target == null) return;
        if (e.action == RsMotionEvent.DOWN) {
            startX = e.x;
            tracking = true;
        } else if (e.action == RsMotionEvent.CANCEL) {
            tracking = false;
        } else if (e.action == RsMotionEvent.UP && tracking) {
            tracking = false;
            float dx = e.x - startX;
            // A quarter of the width: a 400-wide target needs a 100-pixel drag.
            if (Math.abs(dx) < target.getWidth() / 4) return;
            // A leftward drag (dx < 0) goes to the next page. The index is clamped at both ends.
            int index = Math.max(0, Math.min(pageCount - 1, selectedIndex + (dx < 0 ? 1 : -1)));
            // At an end page nothing changes, and the event stays unconsumed.
            if (index == selectedIndex) return;
            selectedIndex = index;
            e.consumed = true;
            onSwipe.dispatch(null);
        }
    }
}
