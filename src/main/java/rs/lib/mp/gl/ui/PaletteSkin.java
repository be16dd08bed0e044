package rs.lib.mp.gl.ui;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;

/**
 * A skin that tints a display object with a colour and alpha of the theme's palette, by name (or
 * a fixed value), one pair for the light scheme and one for the dark, and follows the scheme. A
 * pressed control's skin is shown darker.
 */
public class PaletteSkin extends Container implements Pressable {
    /** How much of its colour a pressed skin keeps. */
    public static final float PRESSED_SHADE = 0.7f;

    private final DisplayObject target;
    private String colorName;
    private String alphaName;
    private String darkColorName;
    private String darkAlphaName;
    /**
     * White and opaque when no name or palette applies.
     */
    private int colorValue = 0xffffff;
    private float alphaValue = 1f;
    /**
     * Null makes the dark scheme fall back to the light pair.
     */
    private Integer darkColorValue;
    private Float darkAlphaValue;
    private boolean pressed;
    private boolean highlighted;
    private final EventListener<Object> schemeListener = e -> invalidate();

    public PaletteSkin(DisplayObject target) {
        this.target = target;
        addChild(target);
    }

    /** The widest its text target may draw: the text wraps to it. */
    @Override
    public void setMaxWidth(float value) {
        target.setMaxWidth(value);
    }

    public DisplayObject getTarget() {
        return target;
    }

    public void setColorName(String name) {
        colorName = name;
        invalidate();
    }

    public void setAlphaName(String name) {
        alphaName = name;
        invalidate();
    }

    public void setDarkColorName(String name) {
        darkColorName = name;
        invalidate();
    }

    public void setDarkAlphaName(String name) {
        darkAlphaName = name;
        invalidate();
    }

    public void setColorValue(int value) {
        // The name is cleared because a name wins over a value.
        colorName = null;
        colorValue = value;
        invalidate();
    }

    public void setAlphaValue(float value) {
        alphaName = null;
        alphaValue = value;
        invalidate();
    }

    public void setDarkColorValue(int value) {
        darkColorName = null;
        darkColorValue = value;
        invalidate();
    }

    public void setDarkAlphaValue(float value) {
        darkAlphaName = null;
        darkAlphaValue = value;
        invalidate();
    }

    @Override
    public void setPressed(boolean value) {
        // A repeat of the current state does not invalidate again.
        if (pressed == value) return;
        pressed = value;
        invalidate();
    }

    @Override
    protected void doStageAdded() {
        getStage().getUiManager().onSchemeChange.add(schemeListener);
        // The scheme or palette may differ on the new stage.
        invalidate();
    }

    @Override
    protected void doStageRemoved() {
        getStage().getUiManager().onSchemeChange.remove(schemeListener);
    }

    /** Draws attention to the control: its skin shows fully opaque until {@link #stopHighlight}. */
    public void startHighlight() {
        highlighted = true;
        invalidate();
    }

    public void stopHighlight() {
        highlighted = false;
        invalidate();
    }

    /** The colour shown now, 0xRRGGBB. */
    public int getShownColor() {
        UiManager ui = getStage() == null ? null : getStage().getUiManager();
        boolean dark = ui != null && ui.isDark();
        int color;
        // The order is dark name, then dark value, then light name (only with a palette), then
        // light value. Off stage, only the light value applies.
        if (dark && darkColorName != null) color = ui.getColor(darkColorName);
        else if (dark && darkColorValue != null) color = darkColorValue;
        else if (colorName != null && ui != null) color = ui.getColor(colorName);
        else color = colorValue;
        if (!pressed) return color;
        // Each channel is scaled by 0.7 and truncated: 0xffffff becomes 0xb2b2b2, since 255 × 0.7
        // = 178.5 gives 178.
        int r = (int) (((color >> 16) & 0xff) * PRESSED_SHADE);
        int g = (int) (((color >> 8) & 0xff) * PRESSED_SHADE);
        int b = (int) ((color & 0xff) * PRESSED_SHADE);
        return (r << 16) | (g << 8) | b;
    }

    private float shownAlpha() {
        UiManager ui = getStage() == null ? null : getStage().getUiManager();
        boolean dark = ui != null && ui.isDark();
        // dark implies ui is not null.
        if (dark && darkAlphaName != null) return ui.getFloat(darkAlphaName);
        if (dark && darkAlphaValue != null) return darkAlphaValue;
        if (alphaName != null && ui != null) return ui.getFloat(alphaName);
        return alphaValue;
    }

    @Override
    protected void doLayout() {
        // The target always fills the skin.
        DisplayUtil.INSTANCE.setSize(target, getWidth(), getHeight());
        target.setColor(getShownColor());
        float alpha = shownAlpha();
        // A NaN palette alpha shows opaque, as does a highlight.
        target.setAlpha(highlighted || Float.isNaN(alpha) ? 1f : alpha);
    }
}
