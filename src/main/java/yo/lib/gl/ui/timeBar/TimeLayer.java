/*
 * Draws the time labels, an optional highlight stripe and a live-time mark for a TimeBar. Labels
 * are pooled in myTxtContainer under the names txt_N. Each layout pass resets the counters, hands
 * out labels through requestTxt, then hides whatever was not handed out. When the host's moment is
 * today, hour labels run backwards from the end of the day, with optional labels for tomorrow; for
 * any other day five evenly spaced labels are used. Location, date and time-format changes
 * invalidate everything, and a one-minute timer refreshes the live mark. Every listener added in
 * the constructor is removed in doDispose. Positions are mirrored for right-to-left through
 * myDirectionSign and myHost.rtl.
 */
package yo.lib.gl.ui.timeBar;

import app.display.TextField;
import app.display.TextFieldFactory;
import app.display.TextStyle;
import app.util.FeatureCheck;
import kotlin.jvm.functions.Function0;
import locale.FeatureFlags;
import time.DateChangeMonitor;
import timer.DelayTimer;
import time.TimeFormat;
import time.TimeFormatSettings;
import time.TimeUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.gl.ui.UiComponent;
import rs.lib.mp.pixi.SolidRect;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureBitmap;
import core.DevFlags;
import core.Logger;
import kotlin.Unit;
import yo.lib.mp.model.location.LocationDelta;

public class TimeLayer extends UiComponent {
    private TimeBar myHost;
    private SolidRect myLiveMark;
    private DisplayObjectContainer myTxtContainer;
    private DisplayObjectContainer myTickContainer;
    /**
     * Set by invalidateLiveMark so doLayout recomputes the live mark even when the labels are
     * unchanged.
     */
    private boolean myIsLiveMarkInvalid = false;
    private DateChangeMonitor myDateChangeMonitor;
    private DelayTimer myMinuteTimer;
    public TextStyle fontStyle;
    private TextureBitmap myStripe;

    /**
     * Both limits are in unscaled units and are multiplied by the UI scale before use.
     */
    public static final int MIN_TIME_GAP = 12;
    public static final int MAX_TIME_WIDTH = 30;

    /**
     * Set to -1 when the host supports right-to-left and the locale is right-to-left; recomputed
     * on every doLayout.
     */
    private int myDirectionSign = 1;
    /**
     * Counts the pooled labels and ticks handed out in the current pass; each count is also the
     * index of the next name to request.
     */
    private int myTxtCount = 0;
    private int myTickCount = 0;

    public TimeLayer(TimeBar host) {
        myHost = host;
        name = "timeLayer";

        myLiveMark = new SolidRect();
        this.addChild(myLiveMark);

        myTxtContainer = new DisplayObjectContainer();
        this.addChild(myTxtContainer);

        myTickContainer = new DisplayObjectContainer();
        this.addChild(myTickContainer);

        host.getLocation().onChange.addListener(onLocationChange);
        myDateChangeMonitor = new DateChangeMonitor(host.getMoment());
        myDateChangeMonitor.onChange.addListener(onDateChange);
        if (DevFlags.useTimeFormat) {
            TimeFormatSettings.onChange.addListener(onTimeFormatChange);
        }
        // 60000 ms gives one tick per minute.
        myMinuteTimer = new DelayTimer(60000);
        myMinuteTimer.onTick.addListener(onMinuteTick);
        // The timer is started only if the host's moment is live at construction.
        validateMinuteTimer();

        invalidateLiveMark();
    }

    private EventListener<Event> onTimeFormatChange = (Event e) -> {
        // The invalidation is posted through the thread controller rather than run inside the
        // settings callback.
        getThreadController().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                invalidateAll();
                return null;
            }
        });
    };

    private EventListener<Event> onSchemeChange = (Event e) -> {
        updateColor();
    };

    // Hides text fields and ticks left over from a previous layout pass
    private void hideExtraMarks() {
        DisplayObjectContainer container = myTxtContainer;
        // Indices from the used count to the end are pooled labels this pass did not request.
        for (int i = myTxtCount, n = container.getChildren().size(); i < n; i++) {
            DisplayObject c = container.getChildAt(i);
            if (c.isVisible()) c.setVisible(false);
        }

        container = myTickContainer;
        for (int i = myTickCount, n = container.getChildren().size(); i < n; i++) {
            DisplayObject c = container.getChildAt(i);
            if (c.isVisible()) c.setVisible(false);
        }
    }

    /**
     * Places n = 5 labels at quarter-day steps. For example, i = 2 gives 24*2*3600000/4 =
     * 43,200,000 ms, which is 12:00.
     */
    private void layoutDayMarks() {
        float scale = getStage().getUiManager().getScale();
        TimeFormat format = TimeFormatSettings.getFormat();
        long t = myHost.getMoment().getDayStart();
        int n = 5;
        for (int i = 0; i < n; i++) {
            long moment = t + 24 * i * 60 * 60 * 1000 / (n - 1);
            String text = format.formatTime(moment);
            // The last label is moved back one second so it maps inside the day; in 24-hour format
            // it reads "24:00" rather than the next day's start.
            if (i == n - 1) {
                moment -= 1000;
                if (format.is24Hour()) {
                    text = "24:00";
                }
            }
            float x = myHost.getXForTime(moment);
            TextField txt = requestTxt();
            txt.setText(text);
            // The half-width offset is flipped for right-to-left before rtl maps the x, which
            // keeps the label centred on its time.
            txt.setX(myHost.rtl(x - myDirectionSign * txt.getWidth() / 2));
            txt.setY(0);
        }
    }

    private void layoutMarks() {
        boolean isToday = myHost.getMoment().isToday();
        // The counters must be reset before any request so that pooled labels are reused from
        // index 0.
        myTxtCount = 0;
        myTickCount = 0;
        if (isToday) {
            layoutTodayMarks();
            if(myHost.isTomorrowVisible()) {
                layoutTomorrowMarks();
            }
        } else {
            layoutDayMarks();
        }
        hideExtraMarks();
    }

    private void layoutTodayMarks() {
        UiManager uiManager = getStage().getUiManager();
        float scale = uiManager.getScale();
        TimeFormat format = TimeFormatSettings.getFormat();
        // The day is taken from the zoned current time, not from the host's moment.
        long now = TimeUtils.getZonedNow(myHost.getMoment().getTimeZone());
        long t = TimeUtils.getDayStart(now);
        TextureBitmap stripe = myStripe;

        float stripeGap = 40 * scale;
        if (stripe != null) {
            stripe.setX(myHost.sideMargin - stripeGap);
            stripe.setY(0);
            // The stripe spans the width between the side margins plus stripeGap on each side, and
            // stops half a scaled pixel short of the bottom.
            stripe.setSize(getWidth() - myHost.sideMargin * 2 + stripeGap * 2, getHeight() - 0.5f * scale);
        }

        float labelGap = MIN_TIME_GAP * scale;
        float labelWidth = MAX_TIME_WIDTH * scale;
        if (!FeatureCheck.isLarge()) {
            // Layouts that are not large use a wider 100 px gap, which thins out the hour labels.
            labelGap = 100 * scale;
        }

        float halfLabelGap = labelGap / 2;

        float x = myHost.getXForTime(now);
        TextField txt = requestTxt();
        long dayEndTime = t + 24 * 3600000;
        long lastMark = dayEndTime - 1000;
        float lastMarkX = myHost.getXForTime(lastMark);
        // The end-of-day label, one second before midnight, is shown only when it lies more than
        // one label width from the current time's x.
        boolean visible = Math.abs(x - lastMarkX) > labelWidth;
        txt.setVisible(visible);
        if (visible) {
            txt.setText(format.is24Hour() ? "24:00" : "12 am");
            txt.setX(myHost.rtl(lastMarkX - myDirectionSign * labelWidth / 2));
        }

        // Hour labels are placed backwards from the end of the day, skipping those that would overlap
        float halfLabelWidth = labelWidth / 2;
        float labelLeft = lastMarkX - halfLabelWidth;
        float dateTickGap = 18 * scale;
        // Walks from 23:00 (h = 1) down to 00:00 (h = 24) and stops once a label's left edge would
        // fall within half a gap of 0. With scale 1, labelWidth 30 and labelGap 12, a previous
        // left edge at 500 accepts xx = 460 (460+15+12 = 487) but skips xx = 480 (507).
        for (int h = 1; h < 25; h++) {
            long tt = t + (24 - h) * 3600 * 1000;
            float xx = myHost.getXForTime(tt);
            float left = xx - halfLabelWidth;
            if (left < halfLabelGap) {
                break;
            }
            if (xx + halfLabelWidth + labelGap < labelLeft) {
                txt = requestTxt();
                String timeStr = format.formatTime(tt);
                if (tt == dayEndTime && format.is24Hour()) {
                    timeStr = "24:00";
                }
                txt.setText(timeStr);
                float distance = Math.abs(x - xx);
                visible = distance > txt.getWidth() / 2 + dateTickGap / 2;
                // A label too close to the current time moves to the next hour; if that is still
                // too close or would overlap the previous label, it is hidden.
                if (!visible) {
                    long nextHour = tt + 3600000;
                    txt.setText(format.formatTime(nextHour));
                    xx = myHost.getXForTime(nextHour);
                    distance = Math.abs(x - xx);
                    visible = distance > txt.getWidth() / 2 + dateTickGap / 2 && xx + halfLabelWidth < labelLeft;
                }
                txt.setVisible(visible);
                if (visible) {
                    float txtX = xx - myDirectionSign * txt.getWidth() / 2;
                    txt.setX(myHost.rtl(txtX));
                    txt.setY(0);
                }
                // labelLeft advances even when the label ends up hidden, so the spacing keeps
                // counting from this slot.
                labelLeft = left;
            }
        }
    }

    private void layoutTomorrowMarks() {
        UiManager uiManager = getStage().getUiManager();
        float scale = uiManager.getScale();
        TimeFormat format = TimeFormatSettings.getFormat();
        long now = TimeUtils.getZonedNow(myHost.getMoment().getTimeZone());
        float hourOfDay = TimeUtils.getHoursOfDay(now);
        long t = TimeUtils.getDayStart(now);

        float labelGap = MIN_TIME_GAP * scale;
        float labelWidth = MAX_TIME_WIDTH * scale;
        float halfLabelWidth = labelWidth / 2;

        // Tomorrow's labels appear only late in the day. For example, if six hours fill the
        // screen, they start at 18:00.
        if (hourOfDay < 24 - myHost.getMinimalHoursToFillScreen()) {
            return;
        }

        long dayEndTime = t;
        dayEndTime += 24 * 3600 * 1000;
        // The "Tomorrow" caption starts at midnight's x, minus the side margin, plus a quarter
        // gap.
        float midTag = myHost.getXForTime(dayEndTime);
        midTag -= myHost.sideMargin;
        midTag += labelGap / 4;

        TextField txt = requestTxt();
        txt.setText(FeatureFlags.translate("Tomorrow"));
        // Mirrored like the other labels: in right-to-left the caption ends at the mirrored midTag.
        txt.setX(myHost.rtl(myDirectionSign == 1 ? midTag : midTag + txt.getWidth()));

        float y = 0;

        float txtRight = midTag + txt.getWidth();
        int n = 24;
        float right = getWidth();

        // Places hourly labels from midnight onward until their x passes the layer width. Each
        // label must start right of txtRight. For example, a 26 px label at xx = 300 sets txtRight
        // = 300 - 13 + 30 + 12 = 329, so the next label needs xx > 344.
        for (int i = 0; i < n; i++) {
            long tt = dayEndTime + i * 3600 * 1000;
            float xx = myHost.getXForTime(tt);
            if (xx > right) {
                break;
            }
            if (xx - halfLabelWidth > txtRight) {
                txt = requestTxt();
                txt.setText(format.formatTime(tt));
                float txtX = xx - myDirectionSign * txt.getWidth() / 2;
                txt.setX(myHost.rtl(txtX));
                txtRight = xx - txt.getWidth() / 2;
                txt.setY(y);
                txtRight += labelWidth + labelGap;
            }
        }
    }

    /**
     * Reuses the tick named tick_N or creates a square of 2 scaled px. Creation reads the stage,
     * so it needs the layer to be on stage.
     */
    private SolidRect requestTick() {
        String name = "tick_" + myTickCount;
        SolidRect tick = (SolidRect) myTickContainer.getChildByNameOrNull(name);
        if (tick == null) {
            tick = new SolidRect();
            tick.name = name;
            UiManager uiManager = getStage().getUiManager();
            float scale = uiManager.getScale();
            float size = 2 * scale;
            tick.setSize(size, size);
            myTickContainer.addChild(tick);
        }
        tick.setAlpha(0.5f);
        tick.setVisible(true);
        myTickCount++;
        return tick;
    }

    /**
     * Reuses the label named txt_N or creates one from fontStyle, so fontStyle must be set before
     * the first layout. Each request resets alpha and visibility.
     */
    private TextField requestTxt() {
        String name = "txt_" + myTxtCount;
        TextField txt = (TextField) myTxtContainer.getChildByNameOrNull(name);
        if (txt == null) {
            txt = TextFieldFactory.INSTANCE.create(fontStyle);
            txt.name = name;
            myTxtContainer.addChild(txt);
        }
        txt.setAlpha(0.9f);
        txt.setVisible(true);
        myTxtCount++;
        return txt;
    }

    /**
     * Colours the stripe; nothing to do while none is set.
     */
    private void updateColor() {
        if (myStripe == null) return;
        // While focus is within the host, the stripe takes focusColor fully opaque; otherwise it
        // is white with alpha 0, which leaves it invisible.
        boolean isFocused = myHost.isFocusPartOfMe();
        int color = isFocused ? getStage().getUiManager().getColor("focusColor") : 0xFFFFFF;
        float alpha = isFocused ? 1: 0f;
        myStripe.setColor(color);
        myStripe.setAlpha(alpha);
    }

    private void updateLiveMark() {
        long now = myHost.getMoment().getNow();
        long zonedNow = TimeUtils.getZonedNow(myHost.getMoment().getTimeZone());
        boolean isToday = TimeUtils.compareDays(zonedNow, now) == 0;
        // The mark is shown only when the moment's day is the current zoned day and the moment is
        // not live, which marks real "now" while the user looks elsewhere in today.
        boolean visible = isToday && !myHost.getMoment().isLive();
        myLiveMark.setVisible(visible);
        if (visible) {
            UiManager uiManager = getStage().getUiManager();
            float scale = uiManager.getScale();
            int color = uiManager.getColor("minorColor");
            float alpha = uiManager.getFloat("alpha");
            myLiveMark.setColor(color);
            myLiveMark.setAlpha(alpha);
            // Centred on the current zoned time's x, using the same direction flip as the labels.
            float x = myHost.getXForTime(zonedNow);
            myLiveMark.setX(myHost.rtl(x - myDirectionSign * myLiveMark.getWidth() / 2));
            myLiveMark.setY(0);
            myLiveMark.setWidth(6 * scale);
            // Matches the stripe height, or the layer's while no stripe is set.
            myLiveMark.setHeight((myStripe != null ? myStripe.getHeight() : getHeight()) - (1 * scale));
        }
    }

    private EventListener<Event> onLocationChange = (Event e) -> {
        LocationDelta delta = (LocationDelta) ((DataEvent) e).data;
        // Only deltas flagged as all trigger a rebuild; other changes are ignored.
        if (delta.all) {
            invalidateAll();
        }
    };

    private EventListener<Event> onDateChange = (Event e) -> {
        invalidateAll();
    };

    private EventListener<Event> onMinuteTick = (Event e) -> {
        invalidateLiveMark();
    };

    private void validateMinuteTimer() {
        if (myHost.getMoment().isLive()) {
            myMinuteTimer.start();
        } else {
            myMinuteTimer.stop();
        }
    }

    @Override
    protected void doDispose() {
        myHost.getLocation().onChange.removeListener(onLocationChange);
        myDateChangeMonitor.onChange.removeListener(onDateChange);
        // The monitor is disposed after its listener is removed; the timer is nulled at the end,
        // so nothing may touch it after disposal.
        myDateChangeMonitor.dispose();

        if (DevFlags.useTimeFormat) {
            TimeFormatSettings.onChange.removeListener(onTimeFormatChange);
        }

        myMinuteTimer.onTick.removeListener(onMinuteTick);
        myMinuteTimer.stop();
        myMinuteTimer = null;
    }

    @Override
    protected void doLayout() {
        myDirectionSign = myHost.supportsRtl && FeatureFlags.isRtl ? -1 : 1;

        // Labels are rebuilt only on full or size invalidation; the live mark is also refreshed on
        // its own flag; colour is reapplied on every pass.
        if (isAllInvalid || isSizeInvalid) {
            layoutMarks();
        }

        if (isAllInvalid || isSizeInvalid || myIsLiveMarkInvalid) {
            updateLiveMark();
        }
        updateColor();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getStage().getUiManager().getOnSchemeChange().addListener(onSchemeChange);
    }

    @Override
    protected void doStageRemoved() {
        getStage().getUiManager().getOnSchemeChange().removeListener(onSchemeChange);
        super.doStageRemoved();
    }

    public DisplayObjectContainer getTxtContainer() {
        return myTxtContainer;
    }

    public void invalidateLiveMark() {
        myIsLiveMarkInvalid = true;
        invalidate();
    }

    public void setStripe(TextureBitmap value) {
        // Only the first stripe is accepted, and later calls just log a warning. Index 0 puts it
        // beneath the live mark and the labels.
        if (myStripe != null) {
            Logger.warn("stripe already set");
            return;
        }
        addChildAt(value, 0);
        myStripe = value;
        invalidateAll();
    }
}
