package rs.lib.mp.gl.ui;

import app.display.TextField;
import app.display.TextStyle;
import app.geometry.BoxLayout;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.ui.Layout;
import locale.FeatureFlags;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import text.TextFormat;

/**
 * A button: an icon and a label in a row, a gap apart, inside the padding, centred in at least
 * the minimum size, over a skin that shows the pressed, focused and disabled states. A tap on the
 * enabled button fires {@link #onClick} (and {@link #onClick()}, for subclasses). A transparent
 * button shows no skin. The label takes its colour and alpha from the theme's palette keys that
 * {@link #setColorProperty} and {@link #setAlphaProperty} name, in the current scheme.
 */
public class Button extends UiContainer {
    /**
     * The values getState returns.
     */
    public static final int STATE_NORMAL = 1;
    public static final int STATE_PRESSED = 2;

    public final Signal<rs.lib.mp.event.Event> onClick = new Signal<>();

    private final BoxLayout row = new BoxLayout();
    public TextStyle fontStyle = new TextStyle(14f);
    public boolean transparent;
    private String alphaProperty;
    private String colorProperty;
    /**
     * Only invalidates, so doLayout reads the new scheme's palette again.
     */
    private final rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> onSchemeChange = e -> invalidate();
    private TextField label;
    private TextureBitmap icon;
    /** {@link #setIconPosition}: the icon after the label. */
    public static final int ICON_AFTER = 2;

    private int iconPosition;

    public Button() {
        super();
        // The Layout overload, not setLayout(int): the row places the icon and label.
        setLayout(row);
        row.setAlign(Layout.CENTER);
        row.setVerticalAlign(Layout.CENTER);
        // Set after super(), because UiContainer turns buttonMode off.
        buttonMode = true;
    }

    public TextField getLabel() {
        // The label is made lazily. placeIcon then puts the icon on its side of the new label.
        if (label == null) {
            label = new TextField(fontStyle);
            addChild(label);
            placeIcon();
        }
        return label;
    }

    public void setText(String text) {
        getLabel().setText(text);
        invalidate();
    }

    public void setTitle(String text) {
        setText(text);
    }

    /** Where the icon stands: after the label for {@link #ICON_AFTER}, else before it. */
    public void setIconPosition(int value) {
        iconPosition = value;
        placeIcon();
    }

    private void placeIcon() {
        if (icon == null) return;
        // The icon is removed before it is re-added, so it is never a child twice. It is removed
        // only if it is a child here.
        if (icon.parent == this) removeChild(icon);
        // The icon goes after the label for ICON_AFTER, unless mirrored, which swaps the sides. In
        // a right-to-left locale ICON_AFTER puts it before. Without a label the icon is simply
        // appended; otherwise it takes the label's index, which puts it in front of the label.
        if ((iconPosition == ICON_AFTER) != isMirrored() || label == null) addChild(icon);
        else addChildAt(icon, getChildren().indexOf(label));
        invalidate();
    }

    public void setFontStyle(TextStyle style) {
        fontStyle = style;
        if (label != null) label.setStyle(style);
        invalidate();
    }

    /** The label, under the name of callers that read it. */
    public TextField getTextField() {
        return getLabel();
    }

    /** The layout of icon and label, as {@link BoxLayout#setAxis} takes it. */
    public void setLayout(int value) {
        row.setAxis(value);
        invalidate();
    }

    public void setAlphaProperty(String key) {
        alphaProperty = key;
        invalidate();
    }

    public void setColorProperty(String key) {
        colorProperty = key;
        invalidate();
    }

    public TextureBitmap getIconImage() {
        return icon;
    }

    public void setIcon(TextureBitmap value) {
        // The old icon is removed here; placeIcon adds the new one, unless it is null.
        if (icon != null) removeChild(icon);
        icon = value;
        placeIcon();
        invalidate();
    }

    public void setGap(float value) {
        row.setGap(value);
        invalidate();
    }

    public void setPaddingLeft(float value) {
        row.setPaddingLeft(value);
        invalidate();
    }

    public void setPaddingRight(float value) {
        row.setPaddingRight(value);
        invalidate();
    }

    public void setPaddingTop(float value) {
        row.setPaddingTop(value);
        invalidate();
    }

    public void setPaddingBottom(float value) {
        row.setPaddingBottom(value);
        invalidate();
    }

    public void setEnabled(boolean value) {
        setDisabled(!value);
    }

    @Override
    protected rs.lib.mp.pixi.DisplayObject doPickSkin() {
        // A transparent button picks no skin, so updateSkin takes off any skin it was showing.
        return transparent ? null : super.doPickSkin();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Paired with the removal in doStageRemoved, so every stage add leaves exactly one
        // listener.
        getStage().getUiManager().getOnSchemeChange().add(onSchemeChange);
    }

    @Override
    protected void doStageRemoved() {
        // Removed before super runs, matching the add made after super.
        getStage().getUiManager().getOnSchemeChange().remove(onSchemeChange);
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        UiManager manager = getStage() != null ? getStage().getUiManager() : null;
        boolean themed = manager != null && manager.getTheme() != null;
        // A set key wins. A HUD button falls back to the palette's "color" and "alpha"; a plain
        // one has no key.
        String colorKey = colorProperty != null ? colorProperty : (hudStyle ? "color" : null);
        String alphaKey = alphaProperty != null ? alphaProperty : (hudStyle ? "alpha" : null);
        if (label != null) {
            // The small variant takes the theme's label style only when a theme exists; otherwise
            // it takes fontStyle.
            TextStyle style = variant == VARIANT_SMALL && themed ? manager.getTheme().getLabelFontStyle() : fontStyle;
            // In the small variant, a style that differs only as an object keeps the current one.
            // The style is replaced only when the size differs.
            if (label.getStyle() != style && (variant != VARIANT_SMALL || label.getStyle().getSize() != style.getSize())) label.setStyle(style);
            // A palette colour wins over the text format's. With neither, the label keeps its
            // colour.
            if (themed && colorKey != null) label.setColor(manager.getColor(colorKey));
            else if (textFormat != null && textFormat.getColor() != null) label.setColor(textFormat.getColor());
            if (themed && alphaKey != null) label.setAlpha(manager.getFloat(alphaKey));
            else if (textFormat != null && textFormat.getAlpha() != null) label.setAlpha(textFormat.getAlpha());
        }
        if (icon != null) {
            // A fixed colour beats the palette. The focused colour applies only while focused, and
            // only if one was set.
            Integer color = isFocused() && focusedIconColor != null ? focusedIconColor : iconColor;
            if (color != null) icon.setColor(color);
            else if (themed && colorKey != null) icon.setColor(manager.getColor(colorKey));
            // NaN stands for "no palette alpha", and then the icon's alpha is left as it is.
            float alpha = themed && alphaKey != null ? manager.getFloat(alphaKey) : Float.NaN;
            if (!Float.isNaN(alpha)) icon.setAlpha(alpha);
        }
        // Runs last, so the row lays out the label in its new style.
        super.doLayout();
    }

    public int getState() {
        return isPressed() ? STATE_PRESSED : STATE_NORMAL;
    }

    /** Down presses the button; up over it, while pressed and enabled, is a click. */
    @Override
    protected void doMotion(RsMotionEvent e) {
        super.doMotion(e);
        // super has already updated the hit state, but a disabled button neither presses nor
        // clicks.
        if (isDisabled()) return;
        if (e.action == RsMotionEvent.DOWN) {
            setPressed(true);
            e.consumed = true;
        } else if (e.action == RsMotionEvent.UP) {
            // Read before setPressed(false) clears the pressed state. A drag has already released
            // the press, so it gives no click.
            boolean click = isPressed() && isHit();
            setPressed(false);
            if (click) {
                e.consumed = true;
                doClick();
            }
        } else if (e.action == RsMotionEvent.CANCEL) {
            setPressed(false);
        }
    }

    @Override
    protected void doClick() {
        onClick();
        onClick.dispatch(new rs.lib.mp.event.Event("click"));
    }

    /** A tap on the enabled button. */
    protected void onClick() {
    }

    /** {@link #setVariant}: a compact button, its text in the theme's label font style. */
    public static final int VARIANT_SMALL = 1;

    /** The click signal, under the name of callers that take the button's action. */
    public final Signal<rs.lib.mp.event.Event> onAction = onClick;
    /** Told when the button is pressed or let go; {@link #getState} says which. */
    public final Signal<rs.lib.mp.event.Event> stateSignal = new Signal<>();

    private boolean hudStyle;
    private boolean supportsRtl;
    private int variant;
    /**
     * Null means no fixed icon colour, and the palette decides.
     */
    private Integer iconColor;
    private Integer focusedIconColor;
    private TextFormat textFormat;

    /**
     * The same signal as onClick and onAction, so their listeners hear the same clicks.
     */
    public Signal<rs.lib.mp.event.Event> getActionSignal() {
        return onClick;
    }

    /** A button drawn over the landscape: its content takes the palette's "color" and "alpha" unless keys are set. */
    public boolean isHudStyle() {
        return hudStyle;
    }

    public void setHudStyle(boolean value) {
        hudStyle = value;
        invalidate();
    }

    /** Whether a right-to-left locale mirrors the button: the icon goes to the other side of the label. */
    public boolean getSupportsRtl() {
        return supportsRtl;
    }

    public void setSupportsRtl(boolean value) {
        supportsRtl = value;
        placeIcon();
    }

    private boolean isMirrored() {
        // The locale flag is read only when placeIcon runs. A later change of locale moves nothing
        // until then.
        return supportsRtl && FeatureFlags.isRtl;
    }

    /** The look of the button, {@link #VARIANT_SMALL} or 0 for the plain one. */
    public void setVariant(int value) {
        variant = value;
        invalidate();
    }

    /** How icon and label are aligned in the button, as {@link BoxLayout#setAlignment} takes it. */
    public void setAlignment(int value) {
        row.setAlignment(value);
        invalidate();
    }

    /** {@link #setIconPosition}, under the name of callers that align the icon. */
    public void setIconAlign(int value) {
        setIconPosition(value);
    }

    /** The gap in whole pixels. */
    public void setGap(int value) {
        setGap((float) value);
    }

    public void setPaddingX(float value) {
        setPaddingLeft(value);
        setPaddingRight(value);
    }

    public void setPaddingY(float value) {
        setPaddingTop(value);
        setPaddingBottom(value);
    }

    /** The palette key of the content's (label's and icon's) alpha; null for none. */
    public void setContentAlphaKey(String key) {
        setAlphaProperty(key);
    }

    /** The palette key of the content's (label's and icon's) colour; null for none. */
    public void setContentColorKey(String key) {
        setColorProperty(key);
    }

    /** A fixed icon colour, 0xRRGGBB, in place of the palette's. */
    public void setIconColor(int value) {
        iconColor = value;
        invalidate();
    }

    /** The icon colour while the button is focused. */
    public void setFocusedIconColor(int value) {
        focusedIconColor = value;
        invalidate();
    }

    /** The label's font style, and its colour and alpha where no palette key is set. */
    public void setTextFormat(TextFormat value) {
        textFormat = value;
        // value must not be null. The font style goes through setFontStyle; colour and alpha are
        // read in doLayout.
        setFontStyle(value.getStyle());
    }

    /** The label, or null when the button has no text. */
    public TextField findTextField() {
        return label;
    }

    /**
     * The bitmap that draws the default skin: the skin itself when it is one, else the first
     * bitmap inside it; null without one.
     */
    public TextureBitmap getBackgroundImage() {
        return findBitmap(getDefaultSkin());
    }

    private static TextureBitmap findBitmap(DisplayObject dob) {
        // Depth-first in child order, so the first bitmap found wins.
        if (dob instanceof TextureBitmap) return (TextureBitmap) dob;
        if (!(dob instanceof DisplayObjectContainer)) return null;
        for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
            TextureBitmap bitmap = findBitmap(child);
            if (bitmap != null) return bitmap;
        }
        return null;
    }

    /** A button whose theme gave it no skin gets a {@link ButtonSkin}. */
    @Override
    protected void doInit() {
        super.doInit();
        // Runs after super.doInit, so a skin the theme set in init is kept.
        if (getDefaultSkin() == null) setDefaultSkin(new ButtonSkin());
    }

    @Override
    public void setPressed(boolean value) {
        // stateSignal fires only on a real change.
        if (value == isPressed()) return;
        super.setPressed(value);
        stateSignal.dispatch(new rs.lib.mp.event.Event("state"));
    }
}
