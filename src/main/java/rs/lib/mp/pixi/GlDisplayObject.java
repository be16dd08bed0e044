package rs.lib.mp.pixi;

/**
 * A display object that draws itself with its own GL program: {@link #doRender} gets the
 * projection times its world transform, as a column-major mat4.
 */
public abstract class GlDisplayObject extends DisplayObject {
    protected Shader shader;

    public Renderer getRenderer() {
        // Throws when the object is not on a stage.
        return getStage().getRenderer();
    }

    /** Whether the renderer has a GL surface to make GL objects for. */
    public boolean isGlInitialized() {
        return getStage() != null && getRenderer().isSurfaceReady();
    }

    void render(RenderState state) {
        // modelView reuses one array, so doRender must use the matrix before the next object
        // renders.
        doRender(state.modelView(getWorldTransform()));
    }

    protected abstract void doRender(float[] transform);
}
