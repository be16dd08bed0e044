/*
 * Abstract base holding an offset, a scale and a texture region, which subclasses refresh in
 * update().
 */
package app.display;

import rs.lib.mp.pixi.TextureRegion;

public abstract class DisplayPart {
    public float offsetX;
    public float offsetY;
    public float scale;
    public TextureRegion displayObject;

    public abstract void update();
}
