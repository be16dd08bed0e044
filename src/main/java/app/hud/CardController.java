package app.hud;

import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.SolidRect;

/**
 * The circles sheet of the square layout, shown while the HUD shows another moment than now: a row
 * of three circles telling that more cards lie beyond the landscape.
 */
public class CardController extends UiContainer {
    private static final int CIRCLE_COUNT = 3;
    private static final float CIRCLE_SIZE = 6f;

    private final SolidRect[] circles = new SolidRect[CIRCLE_COUNT];

    public CardController() {
        name = "circlesSheet";
        buttonMode = false;
        setInteractive(false);
        for (int i = 0; i < CIRCLE_COUNT; i++) {
            SolidRect circle = new SolidRect();
            circle.name = "circle" + i;
            circle.setColor(0xffffff);
            circle.setAlpha(0.6f);
            circles[i] = circle;
            addChild(circle);
        }
    }

    /** The circles in a row, a circle apart, scaled by the stage's ui scale. */
    @Override
    protected void doLayout() {
        // Off stage, the scale is 1.
        float scale = getStage() != null ? getStage().getUiManager().getScale() : 1f;
        float size = CIRCLE_SIZE * scale;
        for (int i = 0; i < CIRCLE_COUNT; i++) {
            circles[i].setSize(size, size);
            // Circles are two sizes apart, which leaves a one-circle gap: at scale 1, x is 0, 12
            // and 24.
            circles[i].setX(i * 2 * size);
            circles[i].setY(0);
        }
        // (2 * 3 - 1) * 6 = 30 wide at scale 1: three circles and two gaps.
        setSizeInternal((2 * CIRCLE_COUNT - 1) * size, size, true);
    }
}
