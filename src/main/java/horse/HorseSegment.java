package horse;

/**
 * A stretch of a {@link HorseBridge}, in vector units from minX to maxX, that a horse walks when
 * it is active; it starts offset from minX, facing right when mirrored.
 */
public class HorseSegment {
    /**
     * Only an active segment has a horse walking it.
     */
    public boolean active;
    public boolean mirrored;
    /**
     * This is the start position in vector units, counted from minX rather than from zero.
     */
    public float offset;
    public float minX;
    public float maxX;
}
