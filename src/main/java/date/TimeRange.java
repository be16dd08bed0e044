package date;

/** A span of time from {@link #start} to {@link #end}, in milliseconds. */
public class TimeRange {
    public final long start;
    public final long end;

    /**
     * No order is checked: end may come before start.
     */
    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
