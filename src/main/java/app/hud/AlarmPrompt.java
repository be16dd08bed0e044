/*
 * Builds and drives a two-button alarm prompt, Snooze and Dismiss, laid out in a container that
 * fades in or out through its target alpha. show builds the container on first use, starts both
 * button animations, and turns on the host's backdrop. Pressing a button records which one in
 * action, then hides the prompt. Hiding stops the animations, fades out, clears the backdrop and
 * dispatches onHidden. Listeners on onHidden read action to learn how the prompt was closed.
 */
package app.hud;

import core.Logger;
import app.util.FeatureCheck;
import rs.lib.mp.event.Signal;
import app.geometry.BoxLayout;
import locale.FeatureFlags;
import app.wrapper.ControlWrapper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.gl.ui.ButtonSkin;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.ui.LayoutContainer;

import yo.lib.mp.gl.core.CoreStage;

public class AlarmPrompt {
    private UiControl container;
    private LandscapeView host;
    /**
     * Sets action before hide() so that onHidden listeners already see the snooze result.
     */
    private EventListener snoozeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Logger.log("Snooze");
            action = 1;
            hide();
        }
    };
    private EventListener dismissListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Logger.log("Dismiss");
            action = 2;
            hide();
        }
    };
    /**
     * Dispatched as the last step of every hide, whether it came from a button or from dismiss().
     */
    public Signal onHidden = new Signal<>();
    private boolean visible = false;
    /**
     * -1 means closed from code through dismiss(), or not yet closed. 1 means the Snooze button
     * and 2 the Dismiss button.
     */
    public int action = -1;
    private PulseAnimation snoozeAnimation;
    private RotatingIconAnimation dismissAnimation;

    public AlarmPrompt(LandscapeView host) {
        this.host = host;
    }

    private Button createButton() {
        Button button = new Button();
        button.name = "alarm-prompt-button";
        return button;
    }

    /**
     * Needs buildContainer to have run, since it uses the animations and the container. The
     * backdrop is cleared and the host invalidated before onHidden fires, so listeners see the
     * final state.
     */
    private void hide() {
        this.visible = false;
        this.snoozeAnimation.stop();
        this.dismissAnimation.stop();
        this.container.setTargetAlpha(0.0F);
        this.host.setBackdropVisible(false);
        this.host.setBackdropInteractive(false);
        this.host.invalidate();
        this.onHidden.dispatch();
    }

    /**
     * Closes from code rather than by a button press, and resets action to -1 so listeners can
     * tell this apart from the Dismiss button's 2.
     */
    public void dismiss() {
        this.action = -1;
        this.hide();
    }

    /**
     * Creates a fresh container and fresh animations on every call. The gap scales with the UI
     * scale: 64 or 16 units, depending on FeatureCheck.isLarge. At scale 2 that gives 128 or 32.
     */
    public UiControl buildContainer() {
        float scale = this.host.getStage().getUiManager().getScale();
        BoxLayout layout = new BoxLayout();
        layout.setAlign(2);
        layout.setGap(FeatureCheck.isLarge() ? 64.0F * scale : 16.0F * scale);
        LayoutContainer container = new LayoutContainer(layout);
        this.container = container;
        // Starts fully transparent; show() raises the target alpha to 1 and hide() lowers it back
        // to 0.
        container.setAlpha(0.0F);
        float padding = 8.0F * scale;
        TextureAtlas atlas = CoreStage.getThreadInstance().getUiAtlas();
        Button snoozeButton = this.createButton();
        snoozeButton.init();
        snoozeButton.setGap(padding);
        snoozeButton.setAlignment(0);
        snoozeButton.setIcon(new TextureBitmap(atlas.findTextureRegion("ic_snooze")));
        snoozeButton.getLabel().setText(FeatureFlags.translate("Snooze"));
        ButtonSkin snoozeSkin = (ButtonSkin)snoozeButton.getDefaultSkin();
        snoozeSkin.setColor(3372503);
        snoozeSkin.setAlpha(80);
        // The animation is only created here; it runs from show() until hide().
        this.snoozeAnimation = new PulseAnimation(this.host.getLandscapeContext().ticker, snoozeButton);
        snoozeButton.onAction.add(this.snoozeListener);
        container.addChild(new ControlWrapper(snoozeButton));
        Button dismissButton = this.createButton();
        dismissButton.init();
        dismissButton.setGap(padding);
        dismissButton.setAlignment(0);
        dismissButton.setIcon(new TextureBitmap(atlas.findTextureRegion("ic_alarm_off")));
        dismissButton.getLabel().setText(FeatureFlags.translate("Dismiss"));
        ButtonSkin dismissSkin = (ButtonSkin)dismissButton.getDefaultSkin();
        dismissSkin.setColor(4237870);
        dismissSkin.setAlpha(80);
        this.dismissAnimation = new RotatingIconAnimation(this.host.getLandscapeContext().ticker, dismissButton);
        dismissButton.onAction.add(this.dismissListener);
        container.addChild(new ControlWrapper(dismissButton));
        return this.container;
    }

    public UiControl getContainer() {
        return this.container;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Builds the container lazily on the first show only. Later calls reuse it and restart the
     * animations.
     */
    public void show() {
        if (container == null)
            this.buildContainer();
        this.snoozeAnimation.start();
        this.dismissAnimation.start();
        this.visible = true;
        this.container.setTargetAlpha(1.0F);
        this.host.setBackdropVisible(true);
        this.host.setBackdropInteractive(true);
        this.host.invalidate();
    }
}
