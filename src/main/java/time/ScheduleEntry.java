package time;

/** One step of a {@link TimeSchedule}: from the local hour {@code time} on, the value holds. */
public class ScheduleEntry {
    /**
     * Hours from local midnight, with a fraction: 6.5 is 06:30.
     */
    public final float time;
    public final String value;

    public ScheduleEntry(float time, String value) {
        this.time = time;
        this.value = value;
    }
}
