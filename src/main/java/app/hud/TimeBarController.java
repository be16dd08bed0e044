/*
 * Lazily builds a time bar for the location and keeps it in sync with the app. Changes to the app
 * moment are copied into the bar's moment, and changes made on the bar are passed to the moment
 * controller as an instant moment. A light change in the landscape context recolours the bar.
 * License and option changes are enqueued on the window's thread controller, where they refresh
 * the bar's day limit and its debug settings. The constructor builds the listeners, createTimeBar
 * attaches them, and dispose detaches them.
 */
package app.hud;

import app.settings.BaseWindow;

import core.Logger;

import context.LocationContext;

import debugui.StageHost;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;

import kotlin.Unit;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;

public class TimeBarController {
    private final BaseWindow app;
    private final EventListener panelMomentListener;
    private final EventListener appMomentListener;
    private TimeBar timeBar;

    private final EventListener landscapeListener;

    private final EventListener licenseListener = new EventListener<Event>() {
        private Unit refreshDays() {
            updateDayCount();
            return null;
        }

        @Override
        public void onEvent(Event event) {
            // Enqueued rather than run on the notifying thread. The actual update happens in
            // refreshDays.
            app.getThreadController().enqueue(() -> refreshDays());
        }
    };

    private final EventListener optionsListener = new EventListener() {
        private Unit refreshOptions() {
            applyDebugOptions();
            return null;
        }

        @Override
        public void onEvent(Object event) {
            app.getThreadController().enqueue(() -> refreshOptions());
        }
    };

    public TimeBarController(BaseWindow app) {
        this.landscapeListener = (EventListener<Event>) e -> onLandscapeChanged(e);
        this.appMomentListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // The bar's listener is removed around the copy. This stops the app-to-bar copy
                // from coming back as a setInstantMoment call.
                TimeBarController.this.timeBar.getMoment().onChange.remove(panelMomentListener);
                LocationContext locationContext = app.getLocationContext();
                timeBar.getMoment().copyFrom(locationContext.getMomentModel().moment);
                TimeBarController.this.timeBar.getMoment().onChange.add(panelMomentListener);
            }
        };
        // Fires when the bar's moment changes for any reason other than the guarded copy above.
        this.panelMomentListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                BaseWindow appWindow = app;
                // The landscape context is updated first, and then the bar's moment is set as the
                // controller's instant moment.
                appWindow.getStageHost().getLandscapeView().getLandscapeController().getLandscapeContext().update();
                Moment moment = timeBar.getMoment();
                appWindow.getMomentController().setInstantMoment(moment);
            }
        };

        // The anonymous listeners above use the constructor parameter app rather than this field,
        // so assigning it last does not affect them.
        this.app = app;
    }

    private TimeBar createTimeBar() {
        LocationContext locationContext = app.getLocationContext();
        StageHost host = app.getStageHost();
        timeBar = new TimeBar(locationContext.getLocation(), locationContext.getMomentModel());
        host.getLandscapeView().getLandscapeContext().onChange.add(landscapeListener);
        locationContext.getMomentModel().moment.onChange.add(appMomentListener);

        // Copied before panelMomentListener is attached, so the initial value is not pushed back
        // as an instant moment.
        timeBar.getMoment().copyFrom(locationContext.getMomentModel().moment);
        timeBar.getMoment().onChange.add(panelMomentListener);

        // The bar's light, day limit and debug options are set once here. Later changes arrive
        // through the listeners.
        updateLight();
        updateDayCount();
        YoModel.INSTANCE.getLicenseManager().onChange.add(licenseListener);
        applyDebugOptions();
        YoModel.options.onChange.add(optionsListener);

        return timeBar;
    }

    private void onLandscapeChanged(Event event) {
        // Assumes every landscape-context event is a DataEvent carrying a LandscapeContextDelta.
        // Only the all and light flags trigger a light update.
        LandscapeContextDelta landscapeContext = (LandscapeContextDelta)((DataEvent)event).data;
        if (landscapeContext.all || landscapeContext.light) {
            updateLight();
        }
    }

    private void updateDayCount() {
        LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
        // Any non-free license passes -1. A free license passes its limited day count.
        int dayCount = -1;
        if (licenseManager.isFree()) {
            dayCount = licenseManager.getLimitedDaysCount();
        }
        timeBar.setLimitedDayCount(dayCount);
    }

    private void applyDebugOptions() {
        DebugOptions options = DebugOptions.INSTANCE;
        // Both values are read from the shared DebugOptions singleton each time the options
        // change.
        timeBar.setTomorrowVisible(options.isTomorrowVisible());
        timeBar.setMinimalHoursToFillScreen(options.getMinHoursToFillScreen());
    }

    private void updateLight() {
        StageHost stageHost = app.getStageHost();
        if (stageHost == null) {
            Logger.warn("ForecastTimeBarView.updateBarLight(), view is null");
        }
        // The landscape's current light colour, as an int, is passed straight to the bar.
        int light = stageHost.getLandscapeView().getLandscapeContext().light.getColor();

        timeBar.setLight(light);
    }

    public void dispose() {
        // The license listener is removed even if no bar was built. The other removals run only
        // when a bar exists, because only createTimeBar attaches them.
        YoModel.INSTANCE.getLicenseManager().onChange.remove(licenseListener);
        if (timeBar != null) {
            timeBar.getMoment().onChange.remove(panelMomentListener);
            app.getLocationContext().getMomentModel().moment.onChange.remove(appMomentListener);
            app.getStageHost().getLandscapeView().getLandscapeContext().onChange.remove(landscapeListener);
            YoModel.options.onChange.remove(optionsListener);
        }
    }

    public TimeBar getTimeBar() {
        return timeBar;
    }

    public TimeBar getOrCreateTimeBar() {
        if (timeBar == null) {
            // Built once and cached until the controller is dropped.
            timeBar = createTimeBar();
        }
        return timeBar;
    }
}
