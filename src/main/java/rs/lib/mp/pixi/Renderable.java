package rs.lib.mp.pixi;

/** A display object that the renderer draws as a textured quad, such as {@link TextureBitmap}. */
public interface Renderable {
}
