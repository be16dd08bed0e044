package rs.lib.mp.ui;

import java.util.ArrayList;

import app.geometry.BoundsCalculator;
import app.geometry.LayoutConstraints;
import app.geometry.Rect;
import rs.lib.mp.gl.ui.UiContainer;

/**
 * A container whose children a BoundsCalculator (or a layout) places, and whose size, unless set,
 * is the bounds the calculator gives. A size set on the container is the calculator's minimum and
 * maximum; otherwise the container's minimum size is the minimum.
 */
public class BoundsContainer extends UiContainer {
    public BoundsContainer(BoundsCalculator calculator) {
        super(new CalculatorLayout(calculator));
    }

    public BoundsContainer(Layout layout) {
        super(layout);
    }

    /** Runs a BoundsCalculator over the visible children as a container's layout. */
    private static class CalculatorLayout extends Layout {
        private final BoundsCalculator calculator;
        /**
         * Reused by every layout call rather than made anew.
         */
        private final LayoutConstraints constraints = new LayoutConstraints();
        private final Rect bounds = new Rect();

        CalculatorLayout(BoundsCalculator calculator) {
            this.calculator = calculator;
        }

        @Override
        public float[] layout(UiContainer container) {
            LayoutConstraints c = constraints;
            c.x = 0f;
            c.y = 0f;
            c.width = container.getWidth();
            c.height = container.getHeight();
            // A set width is both the minimum and the maximum, so the calculator gets a fixed
            // width.
            c.minWidth = container.isExplicitWidth() ? container.getWidth() : minimum(container.getMinWidth());
            c.minHeight = container.isExplicitHeight() ? container.getHeight() : minimum(container.getMinHeight());
            // An unset width has no upper bound.
            c.maxWidth = container.isExplicitWidth() ? container.getWidth() : Float.POSITIVE_INFINITY;
            c.maxHeight = container.isExplicitHeight() ? container.getHeight() : Float.POSITIVE_INFINITY;
            // The calculator gets its own list of the visible children, without the skin. Only the
            // width and height of the result are used.
            Rect r = calculator.calculate(new ArrayList<>(children(container)), c, bounds);
            return new float[]{r.width, r.height};
        }

        /** An unset minimum (0) is NaN to the calculator. */
        private static float minimum(float value) {
            // 0 or less gives NaN; 40 stays 40.
            return value > 0f ? value : Float.NaN;
        }
    }
}
