package rs.lib.mp.ui;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.DisplayObject;

/**
 * Places the children of a container. The alignment codes: START (0, the default), TOP, MIDDLE and
 * BOTTOM across a height, LEFT, CENTER and RIGHT along a width.
 */
public abstract class Layout {
    public static final int START = 0;
    public static final int TOP = 1;
    public static final int MIDDLE = 2;
    public static final int BOTTOM = 3;
    public static final int LEFT = 4;
    public static final int CENTER = 5;
    public static final int RIGHT = 6;

    /** Places the visible children (not the skin) and gives the width and height they need. */
    public abstract float[] layout(UiContainer container);

    protected static List<DisplayObject> children(UiContainer container) {
        List<DisplayObject> list = new ArrayList<>();
        for (DisplayObject child : container.getChildren()) {
            // The skin and hidden children take no room.
            if (child != container.getSkin() && child.isVisible()) list.add(child);
        }
        return list;
    }

    /** Where an item of the size goes in the space from 0 to the room, by the alignment. */
    protected static float align(int alignment, float size, float room) {
        // A size of 20 in a room of 100 gives 40 when centred and 80 at the end. A size larger
        // than the room gives a negative place.
        if (alignment == MIDDLE || alignment == CENTER) return (room - size) / 2;
        if (alignment == BOTTOM || alignment == RIGHT) return room - size;
        // START, TOP and LEFT all place the item at 0.
        return 0f;
    }
}
