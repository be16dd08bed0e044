package rs.lib.mp.pixi;

import java.util.Arrays;

/** A rectangle coloured by its corners: top left, top right, bottom right, bottom left. */
public class ColorSheet extends SolidRect {
    private final int[] colors = new int[4];

    public ColorSheet() {
        // Every corner is white until set.
        Arrays.fill(colors, 0xffffff);
    }

    /**
     * index is 0 to 3 in the order the class names. Any other index throws from the array.
     */
    public void setVertexColor(int index, int color) {
        colors[index] = color;
        bitmap.setVertexColor(index, color);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Applies the stored corners after the superclass's stage setup, so colours set earlier
        // take effect.
        for (int i = 0; i < 4; i++) bitmap.setVertexColor(i, colors[i]);
    }
}
