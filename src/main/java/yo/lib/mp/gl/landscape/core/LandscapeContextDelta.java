package yo.lib.mp.gl.landscape.core;

import yo.lib.mp.model.location.moment.MomentModelDelta;

/**
 * What changed in a landscape's context: everything, the weather, the light (sun and sky) or the
 * wind. Parts look at the flags they depend on.
 */
public class LandscapeContextDelta {
    public boolean all;
    public boolean weather;
    public boolean light;
    public boolean wind;
    /** Another landscape was put in the context's view. */
    public boolean landscapeChanged;
    /** The change of the moment model behind this change, or null. */
    public MomentModelDelta moment;

    public boolean isEmpty() {
        // The delta is empty unless a flag is set or the moment model's change touched the astro
        // state; an empty delta is never dispatched.
        return !all && !weather && !light && !wind && !landscapeChanged && (moment == null || !moment.astro);
    }
}
