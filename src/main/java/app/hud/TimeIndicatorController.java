/*
 * Lazily builds the time indicator on the location's moment and controls how its label looks. The
 * label's date visibility and colon animation are recomputed whenever the moment model changes, on
 * each swipe, and on refresh. A tap hides the HUD if the HUD option says hidden, and a resize of
 * the indicator invalidates the owning view. dispose detaches the tap, moment, resize and swipe
 * hooks.
 */
package app.hud;

import context.LocationContext;

import date.TimeRange;
import time.TimeUtils;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.TapListener;
import rs.lib.mp.gl.ui.SwipeController;
import rs.lib.mp.pixi.RsMotionEvent;

import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.options.UiOptions;

public class TimeIndicatorController {
    private final EventListener invalidateListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            // Invalidating the owning view lets its layout react to the indicator's new size.
            app.invalidate();
        }
    };
    private TimeIndicator indicator;
    /**
     * A tap re-applies the HUD visibility option.
     */
    private TapListener.MotionHandler pointerListener = (p) -> onIndicatorTap(p);
    private EventListener<DataEvent> changeListener = (DataEvent event) -> onMomentChanged(event);
    private EventListener swipeListener = (p) -> onSwipe(p);
    private LandscapeView app;
    private TapListener tapListener;

    public TimeIndicatorController(LandscapeView app) {
        this.app = app;
    }

    private void updateHudVisibility() {
        // This only hides the HUD. Nothing here shows it again.
        if (!UiOptions.hud.isVisible()) {
            app.getStageScreen().hideHud();
        }
    }

    private TimeIndicator createIndicator() {
        LocationContext landscapeContext = app.getAppWindow().getLocationContext();

        indicator = new TimeIndicator(landscapeContext.getMomentModel().moment);
        indicator.setHudReadConflict(app.getHudReadConflict());
        indicator.setInteractive(true);

        tapListener = new TapListener();
        tapListener.attach(indicator, pointerListener);

        app.getAppWindow().getLocationContext().getMomentModel().getOnChange().add(changeListener);
        indicator.onResize.add(invalidateListener);

        app.getStageScreen().getSwipeController().onSwipe.add(swipeListener);

        return indicator;
    }

    private void onIndicatorTap(RsMotionEvent p) {
        updateHudVisibility();
    }

    private void onMomentChanged(DataEvent e) {
        updateLabel();
    }

    private void onSwipe(Object e) {
        updateLabel();
    }

    private void updateLabel() {
        MomentModel model = app.getAppWindow().getLocationContext().getMomentModel();
        SwipeController swipeController = app.getStageScreen().getSwipeController();
        boolean isInLongtermRange = false;
        // A null range means there is no long-term forecast, and the date flag stays false.
        TimeRange r = app.getAppWindow().getLocationContext().getLocation().weather.forecast.getLongTermGmtRange();
        if (r != null) {
            // The range start is converted to milliseconds in the moment's time zone and compared
            // with the moment's GMT value. A result of 0 or more means the moment is at or after
            // the start.
            long longtermMinMoment = TimeUtils.toMillis(r.start, model.moment.getTimeZone());
            isInLongtermRange = TimeUtils.compare(model.moment.getGmt(), longtermMinMoment, true) >= 0;
        }

        // The date shows in mode 2, on a non-today moment while the swipe state is 1, or inside
        // the long-term range. For example, in mode 0 with tomorrow selected, swipe state 0 and no
        // range, the date is hidden.
        boolean isDateVisible = app.getMode() == 2 || (!model.moment.isToday() && swipeController.getState() == 1)
                        || isInLongtermRange;
        TimeLabel timeLabel = indicator.getTimeLabel();
        timeLabel.setDateVisible(isDateVisible);
        // The colon animates only in mode 0.
        timeLabel.setAnimateColon(app.getMode() == 0);
    }

    public void dispose() {
        // If the indicator was never created, no hook was attached and there is nothing to detach.
        if (indicator == null) {
            return;
        }
        tapListener.detach();
        tapListener = null;
        app.getAppWindow().getLocationContext().getMomentModel().getOnChange().remove(changeListener);
        indicator.onResize.remove(invalidateListener);
        app.getStageScreen().getSwipeController().onSwipe.remove(swipeListener);
    }

    public TimeIndicator getIndicator() {
        return indicator;
    }

    public void refresh() {
        // Lets the owner recompute the label outside of moment and swipe events.
        updateLabel();
    }

    public TimeIndicator getOrCreateIndicator() {
        if (indicator == null) {
            indicator = createIndicator();
        }
        return indicator;
    }
}
