/*
 * A two-layer icon, a background and a foreground bitmap, coloured from the stage UiManager's
 * current scheme. Both bitmaps must be assigned before init, because doInit adds them, sizes the
 * control from the background and centres the foreground over it. While the icon is on a stage it
 * listens for scheme changes and recolours both layers, including their alphas. It stops listening
 * when it is removed from the stage.
 */
package app.hud;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.TextureBitmap;

public class ThemedIcon extends UiControl {
    public TextureBitmap backgroundImage;
    public TextureBitmap foregroundImage;
    private EventListener colorListener = (event) -> {
        this.updateColor();
    };

    /**
     * Needs a stage, since it reads the UiManager from it. It overwrites the foreground alpha,
     * replacing any alpha set from outside.
     */
    private void updateColor() {
        UiManager uiManager = this.getStage().getUiManager();
        int value = uiManager.getColor("backgroundColor");
        float alphaValue = uiManager.getFloat("backgroundAlpha");
        this.backgroundImage.setColor(value);
        this.backgroundImage.setAlpha(alphaValue);
        value = uiManager.getColor("color");
        alphaValue = uiManager.getFloat("alpha");
        this.foregroundImage.setColor(value);
        this.foregroundImage.setAlpha(alphaValue);
    }

    @Override
    protected void doInit() {
        this.backgroundImage.setFiltering(2);
        this.addChild(this.backgroundImage);
        // Size and pivot come from the background, so rotation and scaling happen about its
        // centre.
        this.setSize(this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
        this.setPivotX(this.backgroundImage.getWidth() / 2.0F);
        this.setPivotY(this.backgroundImage.getHeight() / 2.0F);
        this.foregroundImage.setFiltering(2);
        this.addChild(this.foregroundImage);
        // Centres the foreground: a 48-wide background with a 24-wide foreground puts the
        // foreground at x = 12.
        this.foregroundImage.setX(this.backgroundImage.getWidth() / 2.0F - this.foregroundImage.getWidth() / 2.0F);
        this.foregroundImage.setY(this.backgroundImage.getHeight() / 2.0F - this.foregroundImage.getHeight() / 2.0F);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        this.getStage().getUiManager().getOnSchemeChange().add(this.colorListener);
        // Applies the current scheme immediately, without waiting for the next change event.
        this.updateColor();
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        this.getStage().getUiManager().getOnSchemeChange().remove(this.colorListener);
    }
}
