package app.geometry;

import java.util.List;

import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.ui.Layout;

/**
 * Lays children out in a row (AXIS_HORIZONTAL, the default, 0 or 2) or a column (AXIS_VERTICAL), a gap apart, inside
 * the padding. Across the run each child is aligned in the thickest one; along it the run is
 * aligned in the container when the container is set, or its minimum is, larger. The size needed
 * is the run and the padding, at least the minimum.
 */
public class BoxLayout extends Layout {
    public static final int AXIS_HORIZONTAL = 0;
    public static final int AXIS_VERTICAL = 1;

    /**
     * Any value other than AXIS_VERTICAL lays out a row.
     */
    private int axis = AXIS_HORIZONTAL;
    private float gap;
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;
    private int align = START;
    private int verticalAlign = START;
    private int columns;

    public void setAxis(int value) {
        axis = value;
    }

    /** The alignment across the run: vertical in a row, horizontal in a column. */
    public void setAlignment(int value) {
        // Depends on the axis at the time of the call, so call setAxis first.
        if (axis == AXIS_VERTICAL) align = value;
        else verticalAlign = value;
    }

    public void setGap(float value) {
        gap = value;
    }

    public void setPadding(float value) {
        paddingLeft = paddingRight = paddingTop = paddingBottom = value;
    }

    public void setPaddingLeft(float value) {
        paddingLeft = value;
    }

    public void setPaddingRight(float value) {
        paddingRight = value;
    }

    public void setPaddingTop(float value) {
        paddingTop = value;
    }

    public void setPaddingBottom(float value) {
        paddingBottom = value;
    }

    /** The horizontal alignment. */
    public void setAlign(int value) {
        align = value;
    }

    public void setVerticalAlign(int value) {
        verticalAlign = value;
    }

    @Override
    public float[] layout(UiContainer container) {
        List<DisplayObject> items = children(container);
        // Wraps into a grid only when there are more items than columns; otherwise they form one
        // run.
        if (columns > 0 && items.size() > columns) return layoutGrid(container, items);
        boolean row = axis != AXIS_VERTICAL;
        float run = 0f;
        float thickness = 0f;
        for (int i = 0; i < items.size(); i++) {
            DisplayObject item = items.get(i);
            // The gap comes only between items: three items 40 wide with a gap of 10 make a run of
            // 140.
            run += (row ? DisplayUtil.INSTANCE.getWidth(item) : DisplayUtil.INSTANCE.getHeight(item)) + (i > 0 ? gap : 0f);
            thickness = Math.max(thickness, row ? DisplayUtil.INSTANCE.getHeight(item) : DisplayUtil.INSTANCE.getWidth(item));
        }
        // A container with no explicit size offers its minimum as the room.
        float roomWidth = container.isExplicitWidth() ? container.getWidth() : container.getMinWidth();
        float roomHeight = container.isExplicitHeight() ? container.getHeight() : container.getMinHeight();
        // Never smaller than the content; extra room only shifts the run. A run of 140 in room 200
        // with padding 10 on each side gives 180.
        float innerWidth = Math.max(row ? run : thickness, roomWidth - paddingLeft - paddingRight);
        float innerHeight = Math.max(row ? thickness : run, roomHeight - paddingTop - paddingBottom);
        float position = row ? align(align, run, innerWidth) : align(verticalAlign, run, innerHeight);
        for (DisplayObject item : items) {
            float w = DisplayUtil.INSTANCE.getWidth(item);
            float h = DisplayUtil.INSTANCE.getHeight(item);
            if (row) {
                item.setX(paddingLeft + position);
                item.setY(paddingTop + align(verticalAlign, h, innerHeight));
                position += w + gap;
            } else {
                item.setX(paddingLeft + align(align, w, innerWidth));
                item.setY(paddingTop + position);
                position += h + gap;
            }
        }
        // Width and height needed, padding included.
        return new float[]{paddingLeft + innerWidth + paddingRight, paddingTop + innerHeight + paddingBottom};
    }

    /** Wraps the items into rows of this many columns, a gap apart both ways; 0 for one run. */
    public void setColumns(int value) {
        columns = value;
    }

    /** Places the items in a grid: each column as wide as its widest item, each row as tall as its tallest. */
    private float[] layoutGrid(UiContainer container, List<DisplayObject> items) {
        // Rounded up: 7 items in 3 columns make 3 rows, and the last row holds one item.
        int rows = (items.size() + columns - 1) / columns;
        float[] widths = new float[columns];
        float[] heights = new float[rows];
        for (int i = 0; i < items.size(); i++) {
            DisplayObject item = items.get(i);
            // Items fill the rows left to right: item i goes in column i % columns and row i /
            // columns.
            widths[i % columns] = Math.max(widths[i % columns], DisplayUtil.INSTANCE.getWidth(item));
            heights[i / columns] = Math.max(heights[i / columns], DisplayUtil.INSTANCE.getHeight(item));
        }
        // Gaps fall only between columns: 3 columns have 2 gaps.
        float gridWidth = gap * (columns - 1);
        for (float w : widths) gridWidth += w;
        float gridHeight = gap * (rows - 1);
        for (float h : heights) gridHeight += h;
        float roomWidth = container.isExplicitWidth() ? container.getWidth() : container.getMinWidth();
        float roomHeight = container.isExplicitHeight() ? container.getHeight() : container.getMinHeight();
        float innerWidth = Math.max(gridWidth, roomWidth - paddingLeft - paddingRight);
        float innerHeight = Math.max(gridHeight, roomHeight - paddingTop - paddingBottom);
        float y = paddingTop + align(verticalAlign, gridHeight, innerHeight);
        for (int r = 0; r < rows; r++) {
            float x = paddingLeft + align(align, gridWidth, innerWidth);
            // Stops at the last item when the final row is short.
            for (int c = 0; c < columns && r * columns + c < items.size(); c++) {
                DisplayObject item = items.get(r * columns + c);
                // Each item is aligned inside its cell by the same rule that aligns the whole
                // grid.
                item.setX(x + align(align, DisplayUtil.INSTANCE.getWidth(item), widths[c]));
                item.setY(y + align(verticalAlign, DisplayUtil.INSTANCE.getHeight(item), heights[r]));
                x += widths[c] + gap;
            }
            y += heights[r] + gap;
        }
        return new float[]{paddingLeft + innerWidth + paddingRight, paddingTop + innerHeight + paddingBottom};
    }
}
