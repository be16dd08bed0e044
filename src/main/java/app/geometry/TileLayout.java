package app.geometry;

/** A tile's column: its children one under the other, aligned in the tile's width and height. */
public class TileLayout extends BoxLayout {
    public TileLayout() {
        // The vertical axis stacks the children as the column needs.
        setAxis(AXIS_VERTICAL);
    }
}
