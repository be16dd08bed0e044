/*
 * Lays out its children with its layout and records the height they need, then shifts every child
 * but the skin up by the scroll offset. Motion events drag that offset, kept between zero and how
 * far the content overhangs a set height. Without a set height the offset stays zero.
 */
package rs.lib.mp.ui;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.RsMotionEvent;

/**
 * A container whose children, laid out by its layout, a vertical drag scrolls when scrolling is
 * enabled and they are taller than its given height.
 */
public class ScrollContainer extends UiContainer {
    private boolean scrollEnabled = true;
    private float scrollY;
    private float contentHeight;
    private float dragY;
    private final EventListener<RsMotionEvent> onMotion = this::drag;

    public ScrollContainer(Layout layout) {
        super(layout);
        getOnMotion().add(onMotion);
    }

    public void setScrollEnabled(boolean value) {
        scrollEnabled = value;
        if (!value) setScrollY(0f);
    }

    public void setScrollY(float value) {
        // For example, content 500 tall in a height of 300 allows offsets from 0 to 200.
        float max = isExplicitHeight() ? Math.max(0f, contentHeight - getHeight()) : 0f;
        value = Math.max(0f, Math.min(max, value));
        if (value == scrollY) return;
        scrollY = value;
        invalidate();
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        contentHeight = getLayout() != null ? getLayout().layout(this)[1] : getHeight();
        for (DisplayObject child : getChildren()) {
            if (child != getSkin()) child.setY(child.getY() - scrollY);
        }
    }

    private void drag(RsMotionEvent e) {
        if (!scrollEnabled) return;
        if (e.action == RsMotionEvent.DOWN) dragY = e.y;
        if (e.action != RsMotionEvent.MOVE) return;
        // A finger moved down 20 lowers the offset by 20, so the content follows it. Resetting
        // dragY makes each move count once.
        setScrollY(scrollY - (e.y - dragY));
        dragY = e.y;
    }
}
