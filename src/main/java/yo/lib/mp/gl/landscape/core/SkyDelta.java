package yo.lib.mp.gl.landscape.core;

/** What changed in a sky: everything, or the place of the sun and moon. */
public class SkyDelta {
    public boolean all;
    /**
     * Sky sets this on every change it dispatches.
     */
    public boolean position;
}
