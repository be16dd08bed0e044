package rs.lib.mp.time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import time.TimeUtils;

/**
 * A moment at a place: a GMT time, or "live", following now, and the place's time zone in hours.
 * Changes are told on {@link #onChange} by {@link #apply}.
 */
public class Moment {
    public final Signal<Event> onChange = new Signal<>();

    /**
     * A new moment follows now until setGmt or a local-time setter stops it.
     */
    private boolean live = true;
    private long gmt;
    private float timeZone;
    private boolean changed;

    public boolean isLive() {
        return live;
    }

    /** Follows now from here on. */
    public void setToNow() {
        if (live) return;
        live = true;
        // The change is only flagged; listeners hear it on apply.
        changed = true;
    }

    /** The GMT time, now when live. */
    public long getGmt() {
        // While live, the stored gmt is ignored.
        return live ? TimeUtils.now() : gmt;
    }

    /** The time the moment is looked at, now, for "updated ... ago". */
    public long getUpdateTime() {
        return TimeUtils.now();
    }

    /** Stops at the GMT time. */
    public void setGmt(long gmt) {
        // Stopping again at the same time is no change.
        if (!live && this.gmt == gmt) return;
        live = false;
        this.gmt = gmt;
        changed = true;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float timeZone) {
        // An exact float comparison; any difference counts as a change.
        if (this.timeZone == timeZone) return;
        this.timeZone = timeZone;
        changed = true;
    }

    /** The local time: GMT shifted by the time zone. */
    public long getLocalTime() {
        return getGmt() + TimeUtils.getOffsetMillis(timeZone);
    }

    /** The local start of the moment's day. */
    public long getDayStart() {
        return TimeUtils.getDayStart(getLocalTime());
    }

    /** Moves the moment to the same local time of day on the local day that starts at {@code localDayStart}. */
    public void setLocalDay(long localDayStart) {
        // Keeps the time of day. For example, 14:30 local becomes the new day start plus 14 h 30
        // min.
        long localTime = localDayStart + getLocalTime() - getDayStart();
        // setGmt stops the moment, even when it was live.
        setGmt(TimeUtils.toGmt(localTime, timeZone));
    }

    /** Stops at the local time {@code localTime} (the moment's time zone). */
    public void setLocalTime(long localTime) {
        setGmt(TimeUtils.toGmt(localTime, timeZone));
    }

    /** The moment's time, local. */
    public long getNow() {
        return getLocalTime();
    }

    /** Whether the local time is in the day hours, 6:00 to 18:00. */
    public boolean isDay() {
        float hours = TimeUtils.getHoursOfDay(getLocalTime());
        // 6:00 counts as day and 18:00 as night.
        return hours >= 6 && hours < 18;
    }

    public boolean isToday() {
        return TimeUtils.compareDays(getLocalTime(), TimeUtils.getZonedNow(timeZone)) == 0;
    }

    public void copyFrom(Moment other) {
        live = other.live;
        gmt = other.gmt;
        timeZone = other.timeZone;
        // Always flagged, so copyFrom tells the listeners even when nothing differs.
        changed = true;
        apply();
    }

    /** Tells the listeners when something changed since the last apply. */
    public void apply() {
        if (!changed) return;
        // Cleared before the dispatch, so a listener that calls apply does not dispatch again.
        changed = false;
        onChange.dispatch(null);
    }

    @Override
    public String toString() {
        return live ? "live" : TimeUtils.formatTime(gmt) + ", timeZone=" + timeZone;
    }
}
