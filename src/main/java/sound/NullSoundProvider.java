package sound;

/**
 * The provider of a sound context that takes nothing from the world: its sounds keep what their
 * landscape gives them, so an update changes nothing.
 */
public class NullSoundProvider {
    /**
     * Does nothing, so callers may call it at any time without effect.
     */
    public void update() {
    }
}
