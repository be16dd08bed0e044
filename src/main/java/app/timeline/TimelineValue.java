package app.timeline;

/** A mark of the radar's timeline: its label, whether it is the live frame, its time (ms) and its place along the line (0..1). */
public final class TimelineValue {
    public final String title;
    public final boolean isLive;
    public final long time;
    public final float proportion;

    public TimelineValue(String title, boolean isLive, long time, float proportion) {
        this.title = title;
        this.isLive = isLive;
        this.time = time;
        this.proportion = proportion;
    }
}
