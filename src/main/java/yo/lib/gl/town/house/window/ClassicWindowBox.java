/*
 * Gives a window a flower box on its sill. The constructor hooks the box onto the window. The
 * window's attach calls the box's attach once it has found its pane, and its detach has the box
 * dispose its rect.
 */
package yo.lib.gl.town.house.window;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SolidRect;
import rs.lib.mp.pixi.TextureBitmap;

/** A flower box on the sill of a window: made on the window, it shows under the window's pane. */
public class ClassicWindowBox {
    private static final int COLOR = 0x7a4a22;
    private final SimpleWindow window;
    private SolidRect box;

    public ClassicWindowBox(SimpleWindow window) {
        this.window = window;
        window.box = this;
    }

    void attach(DisplayObjectContainer container, float vectorScale) {
        // A window whose name has no pane in the art gets no box.
        if (window.dob == null) return;
        float width = window.dob instanceof TextureBitmap ? ((TextureBitmap) window.dob).getWidth() : 20 * vectorScale;
        float height = window.dob instanceof TextureBitmap ? ((TextureBitmap) window.dob).getHeight() : 20 * vectorScale;
        box = new SolidRect();
        box.name = window.name + "Box";
        box.setColor(COLOR);
        // The box is the pane's width plus 2 vector units on each side, and 5 units high. With
        // vectorScale 2 and a 40-pixel pane, the box is 48 wide and 10 high.
        box.setSize(width + 4 * vectorScale, 5 * vectorScale);
        box.setX(window.dob.getX() - 2 * vectorScale);
        box.setY(window.dob.getY() + height);
        container.addChild(box);
    }

    void detach() {
        if (box == null) return;
        box.dispose();
        box = null;
    }
}
