package rs.lib.mp.gl.ui;

import rs.lib.mp.ui.Layout;

/**
 * A control whose children its layout places, and whose size, unless set, is what the layout
 * needs to hold them. Without a layout the children stay where they are put.
 */
public class UiContainer extends UiComponent {
    private Layout layout;
    private boolean autoSize = true;
    private float minWidth;
    private float minHeight;

    public UiContainer() {
        this(null);
    }

    public UiContainer(Layout layout) {
        this.layout = layout;
        // Containers are not pressed by default.
        buttonMode = false;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout value) {
        layout = value;
        invalidate();
    }

    public float getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(float value) {
        minWidth = value;
        invalidate();
    }

    public float getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(float value) {
        minHeight = value;
        invalidate();
    }

    /** Whether the container takes the size its layout needs; true by default. */
    public void setAutoSize(boolean value) {
        autoSize = value;
        invalidate();
    }

    @Override
    protected void doLayout() {
        // UiComponent sizes to any content first; the layout below overrides that size.
        super.doLayout();
        if (layout == null) return;
        // The layout returns the width and height it needs. Children are placed even when autoSize
        // is off.
        float[] size = layout.layout(this);
        if (!autoSize) return;
        // An explicit width or height is kept.
        setSizeInternal(isExplicitWidth() ? getWidth() : size[0], isExplicitHeight() ? getHeight() : size[1], true);
    }
}
