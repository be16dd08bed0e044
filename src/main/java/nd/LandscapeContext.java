package nd;

/**
 * What changed in a landscape's context: everything, the weather, the light (sun and sky) or the
 * wind. Parts look at the flags they depend on.
 */
public class LandscapeContext {
    public boolean all;
    public boolean weather;
    public boolean light;
    public boolean wind;

    public boolean isEmpty() {
        return !all && !weather && !light && !wind;
    }
}
