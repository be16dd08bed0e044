package rs.lib.mp.pixi;

/** Called by the renderer once a frame, before drawing. */
public abstract class RenderTicker {
    protected final Renderer renderer;

    public RenderTicker(Renderer renderer) {
        this.renderer = renderer;
    }

    public abstract void tick();
}
