/*
 * Lazily builds the forecast panel for the current location and keeps its moment and the
 * location's moment model in two-way sync. The syncingMoment flag blocks the echo: when the app
 * moment is copied into the panel, the panel's own change event is ignored instead of being
 * written back. License changes are posted to the window's thread controller, and then the panel's
 * day limit is recomputed. dispose detaches the three listeners and disposes the panel, and a
 * later getOrCreatePanel builds a new one.
 */
package app.hud;

import app.settings.BaseWindow;

import context.LocationContext;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.time.Moment;

import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

/**
 Forecast panel controller.
 */
public class ForecastPanelController {
    private final BaseWindow app;
    private final EventListener appMomentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Raised so panelMomentListener ignores the change event that the copy below fires.
            // Without it, the panel's change would be copied straight back into the app moment.
            syncingMoment = true;
            Moment moment = app.getLocationContext().getMomentModel().moment;
            panel.getMoment().copyFrom(moment);

            syncingMoment = false;
        }
    };
    private final EventListener panelMomentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (syncingMoment) {
                return;
            }
            // The landscape context is updated before the app moment is overwritten with the
            // panel's moment.
            app.getStageHost().getLandscapeView().getLandscapeController().getLandscapeContext().update();
            app.getLocationContext().getMomentModel().moment.copyFrom(panel.getMoment());
        }
    };

    private final EventListener licenseListener = new EventListener<Event>() {
        private Unit updateLicense() {
            updateLicenseLimit();
            // Returns null as the Unit result that the posted lambda expects.
            return null;
        }

        @Override
        public void onEvent(Event event) {
            // The event may arrive after the window is disposed, and then nothing is posted.
            if (app.isDisposed()) {
                return;
            }
            if (!app.hasThreadController()) {
                throw new RuntimeException("App.glThreadController is null");
            }
            app.getThreadController().post(() -> updateLicense());
        }
    };

    private ForecastPanel panel;
    /**
     * Starts true so that the copy in createPanel is not echoed back to the app moment.
     * createPanel clears it once wiring is done.
     */
    private boolean syncingMoment = true;

    public ForecastPanelController(BaseWindow app) {
        this.app = app;
    }

    private ForecastPanel createPanel() {
        UiManager uiManager = app.getStageHost().getStage().getUiManager();
        float uiScale = uiManager.getScale();
        LocationContext locationContext = app.getLocationContext();
        locationContext.getMomentModel().moment.onChange.add(appMomentListener);
        panel = new ForecastPanel(locationContext.getLocation());
        panel.setAutoSwipeToSelection(true);
        panel.getMoment().onChange.add(panelMomentListener);
        // Runs after panelMomentListener is attached but while syncingMoment is still true, so the
        // initial copy is not pushed back.
        panel.getMoment().copyFrom(locationContext.getMomentModel().moment);
        panel.sideMargin = (int)(20 * uiScale);
        syncingMoment = false;
        updateLicenseLimit();
        YoModel.INSTANCE.getLicenseManager().onChange.add(licenseListener);
        return panel;
    }

    private void updateLicenseLimit() {
        LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
        // Any non-free license passes -1. A free license passes its limited day count.
        int dayCount = -1;
        if (licenseManager.isFree()) {
            dayCount = licenseManager.getLimitedDaysCount();
        }
        panel.setLimitedDayCount(dayCount);
    }

    public void dispose() {
        // Without a panel no listener was attached, so a second call does nothing.
        if (panel != null) {
            YoModel.INSTANCE.getLicenseManager().onChange.remove(licenseListener);
            app.getLocationContext().getMomentModel().moment.onChange.remove(appMomentListener);
            panel.getMoment().onChange.remove(panelMomentListener);
            panel.dispose();
            panel = null;
        }
    }

    public ForecastPanel getPanel() {
        return panel;
    }

    public ForecastPanel getOrCreatePanel() {
        if (panel == null) {
            // Created once and reused until dispose clears it.
            panel = createPanel();
        }
        return panel;
    }
}
