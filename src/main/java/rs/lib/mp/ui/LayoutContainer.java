package rs.lib.mp.ui;

import rs.lib.mp.gl.ui.UiContainer;

/** A container laid out by the layout it is made with, which callers also know as its style. */
public class LayoutContainer extends UiContainer {
    public LayoutContainer(Layout layout) {
        super(layout);
    }

    /**
     * Returns the same object as getLayout.
     */
    public Layout getStyle() {
        return getLayout();
    }
}
