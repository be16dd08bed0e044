package app.host;

/** The host's resource helper for rendering to textures; it keeps nothing yet. */
public class RenderTexture {
}
