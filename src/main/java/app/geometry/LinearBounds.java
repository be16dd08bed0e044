package app.geometry;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;

/**
 * Stacks the objects one under another, the spacing apart, inside the padding, each centred in the
 * width of the widest (or of the minimum width, when that is wider). The bounds are the stack and
 * the padding, kept between the constraints' minimum (NaN: none) and maximum.
 */
public class LinearBounds implements BoundsCalculator {
    private float padding;
    private float spacing;

    public void setPadding(float value) {
        padding = value;
    }

    public void setSpacing(float value) {
        spacing = value;
    }

    @Override
    public Rect calculate(ArrayList<DisplayObject> objects, LayoutConstraints constraints, Rect result) {
        // Width is the widest object; height adds the objects' heights and the gaps between them.
        float contentWidth = 0f;
        float contentHeight = 0f;
        for (int i = 0; i < objects.size(); i++) {
            DisplayObject dob = objects.get(i);
            contentWidth = Math.max(contentWidth, DisplayUtil.INSTANCE.getWidth(dob));
            // Spacing goes only between objects: heights 10 and 20 with spacing 5 give 35.
            contentHeight += DisplayUtil.INSTANCE.getHeight(dob) + (i > 0 ? spacing : 0f);
        }
        float width = clamp(contentWidth + 2 * padding, constraints.minWidth, constraints.maxWidth);
        float height = clamp(contentHeight + 2 * padding, constraints.minHeight, constraints.maxHeight);
        // Never narrower than the content. With content 100, padding 10 and minimum 200, the width
        // is 200, the inner width 180, and a 100-wide object sits 10 + 40 from x.
        float innerWidth = Math.max(contentWidth, width - 2 * padding);
        float y = constraints.y + padding;
        for (DisplayObject dob : objects) {
            float w = DisplayUtil.INSTANCE.getWidth(dob);
            dob.setX(constraints.x + padding + (innerWidth - w) / 2);
            dob.setY(y);
            y += DisplayUtil.INSTANCE.getHeight(dob) + spacing;
        }
        // The result keeps the constraints' origin. Objects are placed as computed even when a
        // maximum makes the bounds smaller than the stack.
        result.x = constraints.x;
        result.y = constraints.y;
        result.width = width;
        result.height = height;
        return result;
    }

    private static float clamp(float value, float min, float max) {
        // Skipped for a NaN minimum, since Math.max would return NaN.
        if (!Float.isNaN(min)) value = Math.max(value, min);
        return Math.min(value, max);
    }
}
