package rs.lib.mp.pixi;

/** Switches on the renderer's debug logging. */
public final class RenderDebug {
    /**
     * Off by default; one flag shared by every renderer.
     */
    public static boolean enabled;

    private RenderDebug() {
    }
}
