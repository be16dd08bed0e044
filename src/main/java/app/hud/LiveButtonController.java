package app.hud;

import locale.FeatureFlags;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.time.Moment;

/**
 * The live button: while the HUD shows another moment than now, the "Live" button slides in at its
 * shown x; a tap brings the moment back to now, and the button goes to its hidden x.
 */
public class LiveButtonController {
    private final LandscapeView host;
    private final UiContainer panel = new UiContainer();
    private final Button button = new Button();
    private int shownX;
    private int hiddenX;
    /**
     * Moment changes post the update to the panel's thread instead of running it in the dispatch.
     */
    private final EventListener<Object> momentListener = e -> panel.getThreadController().post(this::update);
    private final EventListener<Event> clickListener = e -> goLive();

    public LiveButtonController(LandscapeView host) {
        this.host = host;
        panel.name = "liveButtonPanel";
        panel.buttonMode = false;
        button.name = "yo-live-button";
        button.setText(FeatureFlags.translate("Live"));
        button.onClick.add(clickListener);
        panel.addChild(button);
        // Subscribed for the controller's whole life; only dispose removes it.
        getMoment().onChange.add(momentListener);
    }

    private Moment getMoment() {
        return host.getAppWindow().getLocationContext().getMomentModel().moment;
    }

    /** The panel that holds the button, placed by the screen. */
    public UiContainer getView() {
        return panel;
    }

    public Button getButton() {
        return button;
    }

    /**
     * Takes effect at the next update.
     */
    public void setShownX(int value) {
        shownX = value;
    }

    public void setHiddenX(int value) {
        hiddenX = value;
    }

    private void goLive() {
        Moment moment = getMoment();
        moment.setToNow();
        moment.apply();
        // Updates at once rather than waiting for a posted one.
        update();
    }

    /** The button in at its shown x while the moment is not live, else out at its hidden x. */
    public void update() {
        boolean live = getMoment().isLive();
        // While live, the panel moves to its hidden x and is also hidden and made not tappable.
        panel.setX(live ? hiddenX : shownX);
        button.setInteractive(!live);
        panel.setVisible(!live);
    }

    public void dispose() {
        // Listeners are removed before the panel is disposed.
        getMoment().onChange.remove(momentListener);
        button.onClick.remove(clickListener);
        panel.dispose();
    }
}
