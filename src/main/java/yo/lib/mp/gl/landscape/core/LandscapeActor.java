package yo.lib.mp.gl.landscape.core;

import graphics.gl.Projector;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * A figure that moves in a landscape's world, shown by its content: worldX across and worldZ
 * deep (from the camera), placed on the screen by the landscape's projector.
 */
public class LandscapeActor extends DisplayObjectContainer {
    public float worldX;
    /**
     * 100 units deep unless set.
     */
    public float worldZ = 100f;
    private final Landscape landscape;
    private final DisplayObject content;

    public LandscapeActor(Landscape landscape, DisplayObject content) {
        this.landscape = landscape;
        this.content = content;
        addChild(content);
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public DisplayObject getContent() {
        return content;
    }

    public LandscapeContext getContext() {
        return landscape.getContext();
    }

    /** Places the actor at its world point: the nearer, the larger and the lower. */
    public void project() {
        Projector projector = landscape.getProjector();
        // Without a projector the actor stays where it was.
        if (projector == null) return;
        float scale = projector.scaleAt(worldZ);
        setScale(scale);
        // worldX 0 is the landscape's middle: with scale 0.5, worldX 100 and width 1000, x is 50 +
        // 500 = 550.
        setX(worldX * scale + landscape.getWidth() / 2f);
        // The y is the ground, at height 0, seen at the actor's depth.
        setY(projector.projectY(0f, worldZ));
    }
}
