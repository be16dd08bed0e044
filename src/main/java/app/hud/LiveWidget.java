/*
 * Mirrors the app window's live-enabled flag onto the HUD view's disabled state. When the widget
 * joins the stage, listeners for the model's data and status changes are attached on the main
 * thread. Detaching happens when it leaves the stage, and dispose clears the model reference. Each
 * change runs refreshState, which reads isLiveEnabled and applies the result on the model's own
 * thread. The Unit-returning helpers exist so they fit the lambdas passed to the threads' run
 * calls.
 */
package app.hud;

import core.AppContext;
import kotlin.Unit;
import app.model.ObservableModel;
import app.settings.BaseWindow;

import rs.lib.mp.event.EventListener;

public class LiveWidget extends HudWidget {
    private BaseWindow model;
    private EventListener onDataChanged = (event) -> {
        this.refreshState();
    };
    private EventListener onStatusChanged = (event) -> {
        this.refreshState();
    };
    /**
     * Starts true, so the first refresh changes the view only when the model reports live as
     * disabled.
     */
    private boolean enabled = true;

    public LiveWidget(LandscapeView host) {
        super(host.getLandscapeController().getHudContext());
        this.model = host.getAppWindow();
    }

    /**
     * Reads the flag on the calling thread, then hands the value to the model's thread, where
     * setEnabledState applies it.
     */
    private void refreshState() {
        boolean enabled = this.model.isLiveEnabled();
        this.model.getThread().run(() -> {
            return this.updateEnabled(enabled);
        });
    }

    /**
     * Updates the view only on a real change, so repeated events with the same value cost nothing.
     */
    private void setEnabledState(boolean value) {
        if (this.enabled != value) {
            this.enabled = value;
            this.applyEnabled();
        }
    }

    private void applyEnabled() {
        view.setDisabled(!this.enabled);
    }

    private Unit clearModel() {
        this.model = null;
        return null;
    }

    private Unit attachListeners() {
        // Returns quietly if dispose has already cleared the model before this queued task runs.
        if (this.model == null) {
            return null;
        } else {
            ObservableModel model = this.model;
            model.onDataChange.add(this.onDataChanged);
            model.onStatusChange.add(this.onStatusChanged);
            // Syncs right away so the view matches the model even if no change event follows.
            this.refreshState();
            return null;
        }
    }

    private Unit detachListeners() {
        ObservableModel model = this.model;
        model.onDataChange.remove(this.onDataChanged);
        model.onStatusChange.remove(this.onStatusChanged);
        return null;
    }

    private Unit updateEnabled(boolean value) {
        this.setEnabledState(value);
        return null;
    }

    @Override
    public void doDispose() {
        super.doDispose();
        AppContext.getInstance().getMainThread().run(() -> {
            return this.clearModel();
        });
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        AppContext.getInstance().getMainThread().run(() -> {
            return this.attachListeners();
        });
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        AppContext.getInstance().getMainThread().run(() -> {
            return this.detachListeners();
        });
    }
}
