/*
 * Holds a start and an end time, each paired with a value, fixed at construction. getValueDelta
 * gives the size of the value change between the two ends, without its direction.
 */
package app.weather;

/** An immutable time-value interval. */
public final class TimeValueInterval {
    private final long startTime;

    private final float startValue;

    private final long endTime;

    private final float endValue;

    public TimeValueInterval(long startTime, float startValue, long endTime, float endValue) {
        this.startTime = startTime;
        this.startValue = startValue;
        this.endTime = endTime;
        this.endValue = endValue;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final float getEndValue() {
        return this.endValue;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final float getStartValue() {
        return this.startValue;
    }

    /**
     * The difference is absolute, so direction is lost. For example, 3 to -2 and -2 to 3 both give
     * 5.
     */
    public final float getValueDelta() {
        return Math.abs(this.startValue - this.endValue);
    }
}
