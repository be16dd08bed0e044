package rs.lib.mp.gl.ui;

import app.display.TextField;
import app.display.TextStyle;
import app.geometry2.ButtonStyleBuilder;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.ui.Layout;

/**
 * A button: an icon and a label in a row, a gap apart, inside the padding, centred in at least
 * the minimum size, over a skin that shows the pressed, focused and disabled states. A tap on the
 * enabled button fires {@link #onClick} (and {@link #onClick()}, for subclasses). A transparent
 * button shows no skin. The label takes its colour and alpha from the theme's palette keys that
 * {@link #setColorProperty} and {@link #setAlphaProperty} name, in the current scheme.
 */
public class Button extends UiContainer {
    public static final int STATE_NORMAL = 1;
    public static final int STATE_PRESSED = 2;

    public final Signal<rs.lib.mp.event.Event> onClick = new Signal<>();

    private final ButtonStyleBuilder row = new ButtonStyleBuilder();
    public TextStyle fontStyle = new TextStyle(14f);
    public boolean transparent;
    private String alphaProperty;
    private String colorProperty;
    private final rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> onSchemeChange = e -> invalidate();
    private TextField label;
    private TextureBitmap icon;
    /** {@link #setIconPosition}: the icon after the label. */
    public static final int ICON_AFTER = 2;

    private int iconPosition;

    public Button() {
        super();
        setLayout(row);
        row.setAlign(Layout.CENTER);
        row.setVerticalAlign(Layout.CENTER);
        buttonMode = true;
    }

    public TextField getLabel() {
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
        if (icon.parent == this) removeChild(icon);
        if (iconPosition == ICON_AFTER || label == null) addChild(icon);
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

    /** The layout of icon and label, as {@link ButtonStyleBuilder#setLayout} takes it. */
    public void setLayout(int value) {
        row.setLayout(value);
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
        return transparent ? null : super.doPickSkin();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getStage().getUiManager().getOnSchemeChange().add(onSchemeChange);
    }

    @Override
    protected void doStageRemoved() {
        getStage().getUiManager().getOnSchemeChange().remove(onSchemeChange);
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        if (label != null) {
            if (label.getStyle() != fontStyle) label.setStyle(fontStyle);
            UiManager manager = getStage() != null ? getStage().getUiManager() : null;
            if (manager != null && manager.getTheme() != null) {
                if (colorProperty != null) label.setColor(manager.getColor(colorProperty));
                if (alphaProperty != null) label.setAlpha(manager.getFloat(alphaProperty));
            }
        }
        super.doLayout();
    }

    public int getState() {
        return isPressed() ? STATE_PRESSED : STATE_NORMAL;
    }

    /** Down presses the button; up over it, while pressed and enabled, is a click. */
    @Override
    protected void doMotion(RsMotionEvent e) {
        super.doMotion(e);
        if (isDisabled()) return;
        if (e.action == RsMotionEvent.DOWN) {
            setPressed(true);
            e.consumed = true;
        } else if (e.action == RsMotionEvent.UP) {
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
}
