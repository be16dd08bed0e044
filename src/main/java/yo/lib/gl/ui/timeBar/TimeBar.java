package yo.lib.gl.ui.timeBar;

import locale.FeatureFlags;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.gl.ui.UiComponent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.TouchPoint;
import rs.lib.mp.time.Moment;
import time.TimeUtils;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * The day on a bar: the weather icons, the temperatures and the hours along it, over the today
 * and tomorrow skins, and the cursor at the bar's moment. Dragging the cursor, or tapping the bar,
 * moves the moment; back at the present it follows now again. The bar spans the moment's local
 * day between the side margins; for a live moment late in the day, with tomorrow visible, it ends
 * the minimal hours after now. The theme gives the skins, the stripe and the font styles.
 */
public class TimeBar extends UiComponent {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    /** The room left and right of the day. */
    public float sideMargin;
    /** The room between the today and tomorrow skins. */
    public float gap;
    public boolean supportsRtl = true;

    private final Location location;
    private final MomentModel momentModel;
    /**
     * Copied from the model's moment once, in the constructor; the cursor moves this one.
     */
    private final Moment moment = new Moment();
    private final TimeBarCursor cursor;
    private final TimeLayer timeLayer;
    private final TemperatureLayer temperatureLayer;
    private final WeatherLayer weatherLayer;
    private DisplayObject todaySkin;
    private DisplayObject tomorrowSkin;
    private DisplayObject separatorSkin;
    /**
     * -1 leaves the cursor unlimited.
     */
    private int limitedDayCount = -1;
    private boolean tomorrowVisible;
    private int minimalHoursToFillScreen = 6;
    private final TouchPoint touch = new TouchPoint();
    private final EventListener<Object> onMomentChange = e -> invalidateLayers();
    private final EventListener<RsMotionEvent> onMotion = this::drag;

    public TimeBar(Location location, MomentModel momentModel) {
        this.location = location;
        this.momentModel = momentModel;
        name = "timeBar";
        buttonMode = false;
        moment.copyFrom(momentModel.moment);
        weatherLayer = new WeatherLayer(this);
        temperatureLayer = new TemperatureLayer(this);
        timeLayer = new TimeLayer(this);
        cursor = new TimeBarCursor(this);
        addChild(weatherLayer);
        addChild(temperatureLayer);
        addChild(timeLayer);
        addChild(cursor);
        moment.onChange.add(onMomentChange);
        getOnMotion().add(onMotion);
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    /** The bar's own moment, which the cursor sets. */
    public Moment getMoment() {
        return moment;
    }

    public TimeBarCursor getCursor() {
        return cursor;
    }

    public TimeLayer getTimeLayer() {
        return timeLayer;
    }

    public TemperatureLayer getTemperatureLayer() {
        return temperatureLayer;
    }

    /** How many days from today the cursor may reach; -1 for no limit. */
    public void setLimitedDayCount(int value) {
        limitedDayCount = value;
    }

    public void setTomorrowVisible(boolean value) {
        if (tomorrowVisible == value) return;
        tomorrowVisible = value;
        invalidateLayers();
    }

    private void invalidateLayers() {
        timeLayer.invalidateAll();
        temperatureLayer.invalidateAll();
        weatherLayer.invalidateAll();
        invalidate();
    }

    public boolean isTomorrowVisible() {
        return tomorrowVisible;
    }

    public int getMinimalHoursToFillScreen() {
        return minimalHoursToFillScreen;
    }

    public void setMinimalHoursToFillScreen(int value) {
        minimalHoursToFillScreen = value;
        invalidate();
    }

    /** The landscape's light, which the temperatures take. */
    public void setLight(int color) {
        temperatureLayer.setColor(color);
    }

    public void setTodaySkin(DisplayObject skin) {
        todaySkin = replaceSkin(todaySkin, skin, 0);
    }

    public void setTomorrowSkin(DisplayObject skin) {
        tomorrowSkin = replaceSkin(tomorrowSkin, skin, 1);
    }

    public void setSeparatorSkin(DisplayObject skin) {
        separatorSkin = replaceSkin(separatorSkin, skin, 2);
    }

    private DisplayObject replaceSkin(DisplayObject old, DisplayObject skin, int index) {
        if (old != null) removeChild(old);
        // Indices 0 to 2 put the skins under the layers added in the constructor; the index is
        // clamped to the child count.
        if (skin != null) addChildAt(skin, Math.min(index, getChildren().size()));
        invalidate();
        return skin;
    }

    // ----- the time axis, in local time

    private long getStartTime() {
        // The bar is always 24 hours wide; its start follows its end.
        return getEndTime() - 24 * HOUR;
    }

    private long getEndTime() {
        long dayEnd = moment.getDayStart() + 24 * HOUR;
        if (!tomorrowVisible || !moment.isToday()) return dayEnd;
        // At 20:00 with 6 minimal hours, the end is 02:00 tomorrow and the bar starts at 02:00
        // today.
        return Math.max(dayEnd, TimeUtils.getZonedNow(moment.getTimeZone()) + minimalHoursToFillScreen * HOUR);
    }

    /** The x of a local time, between the side margins. */
    public float getXForTime(long localTime) {
        float room = getWidth() - 2 * sideMargin;
        // With margins of 20, a width of 1040 and a time 6 hours after the start: 20 + 0.25 × 1000
        // = 270.
        return sideMargin + (float) (localTime - getStartTime()) / (24 * HOUR) * room;
    }

    public long getTimeForX(float x) {
        float room = getWidth() - 2 * sideMargin;
        // A bar no wider than its margins maps every x to the start, not dividing by zero.
        if (room <= 0) return getStartTime();
        return getStartTime() + (long) ((x - sideMargin) / room * 24 * HOUR);
    }

    /** The x mirrored for a right-to-left layout. */
    public float rtl(float x) {
        return supportsRtl && FeatureFlags.isRtl ? getWidth() - x : x;
    }

    // ----- focus

    public boolean isFocusPartOfMe() {
        return isFocused() || cursor.isFocused();
    }

    public void afterCursorFocused(boolean focused) {
        timeLayer.invalidateAll();
    }

    // ----- the cursor

    private void drag(RsMotionEvent e) {
        // A cancel leaves the cursor where the drag last put it.
        if (e.action == RsMotionEvent.CANCEL) return;
        touch.x = e.x;
        touch.y = e.y;
        globalToLocal(touch, touch);
        // The touch x is mirrored back, so the same x-to-time mapping serves both directions.
        setCursorX(rtl(touch.x));
        e.consumed = true;
    }

    /** Moves the moment to the time at x, within the days allowed; at the present hour it is live. */
    private void setCursorX(float x) {
        // The x is clamped to the margins, so the time stays on the bar.
        long localTime = getTimeForX(Math.max(sideMargin, Math.min(getWidth() - sideMargin, x)));
        long now = TimeUtils.getZonedNow(moment.getTimeZone());
        // A count of 1 stops the cursor at the last millisecond of today, 2 at that of tomorrow.
        if (limitedDayCount >= 0) localTime = Math.min(localTime, TimeUtils.getDayStart(now) + limitedDayCount * 24 * HOUR - 1);
        // Within half an hour of now the moment snaps to live.
        if (Math.abs(localTime - now) < HOUR / 2) moment.setToNow();
        else moment.setGmt(TimeUtils.toGmt(localTime, moment.getTimeZone()));
        moment.apply();
    }

    @Override
    protected void doLayout() {
        float w = getWidth();
        float h = getHeight();
        weatherLayer.setWidth(w);
        // Validated first so its height is known for the temperature layer's y.
        weatherLayer.validate();
        temperatureLayer.setWidth(w);
        temperatureLayer.setY(weatherLayer.getHeight());
        timeLayer.setWidth(w);
        timeLayer.setY(h - timeLayer.getHeight());
        long dayEnd = moment.getDayStart() + 24 * HOUR;
        // Clamped to the right margin: with tomorrow hidden the day ends exactly there.
        float dayEndX = Math.min(w - sideMargin, getXForTime(dayEnd));
        if (todaySkin != null) {
            // In a right-to-left layout the skin ends at the mirrored left margin: its x is width
            // − dayEndX.
            todaySkin.setX(rtl(sideMargin) - (supportsRtl && FeatureFlags.isRtl ? dayEndX - sideMargin : 0));
            DisplayUtil.INSTANCE.setSize(todaySkin, dayEndX - sideMargin, h);
        }
        // Tomorrow shows only when the day ends short of the right margin.
        boolean tomorrow = dayEndX < w - sideMargin;
        if (tomorrowSkin != null) {
            tomorrowSkin.setVisible(tomorrow);
            tomorrowSkin.setX(dayEndX + gap);
            DisplayUtil.INSTANCE.setSize(tomorrowSkin, w - sideMargin - dayEndX - gap, h);
        }
        if (separatorSkin != null) {
            separatorSkin.setVisible(tomorrow);
            separatorSkin.setX(dayEndX);
            DisplayUtil.INSTANCE.setSize(separatorSkin, gap, h);
        }
        cursor.setLive(moment.isLive());
        cursor.setX(rtl(getXForTime(moment.getLocalTime())));
        cursor.setY(h / 2);
    }
}
