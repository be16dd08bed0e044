package rs.lib.mp.gl.ui;

import app.display.TextField;
import app.display.TextStyle;

/**
 * A control with optional content, a control (such as a LayoutContainer) drawn over the skin.
 * Unless its size is set, the component takes the size of its content.
 */
public class UiComponent extends UiControl {
    /** A label's text colour, where its palette names none. */
    public int textColor = 0xffffff;

    private UiControl content;
    /** A label's skin: its text, in the palette's colour and alpha. */
    private PaletteSkin textSkin;

    public UiComponent() {
        this(null);
    }

    public UiComponent(UiControl content) {
        setContent(content);
    }

    public UiControl getContent() {
        return content;
    }

    public void setContent(UiControl value) {
        // Setting the current content again is a no-op, so it is not re-added.
        if (content == value) return;
        if (content != null) removeChild(content);
        content = value;
        if (content != null) {
            // The component, not its content, is the one to press.
            content.buttonMode = false;
            addChild(content);
        }
        invalidate();
    }

    /** Makes the component a label whose skin is the text. */
    public void setText(String value) {
        ((TextField) requireTextSkin().getTarget()).setText(value);
        invalidate();
    }

    /** The palette name of a label's alpha. */
    public void setStyleName(String name) {
        requireTextSkin().setAlphaName(name);
    }

    /** The palette name of a label's colour. */
    public void setColorName(String name) {
        requireTextSkin().setColorName(name);
    }

    public void setEnabled(boolean value) {
        setDisabled(!value);
    }

    private PaletteSkin requireTextSkin() {
        if (textSkin == null) {
            // Made once, at 16, and coloured with textColor as it is now. Later changes to
            // textColor do not reach it.
            textSkin = new PaletteSkin(new TextField(new TextStyle(16f)));
            textSkin.setColorValue(textColor);
            // Replaces any default skin the component had.
            setDefaultSkin(textSkin);
        }
        return textSkin;
    }

    @Override
    protected void doLayout() {
        // A label without content takes its text's size, even over an explicit size.
        if (textSkin != null && content == null) {
            TextField text = (TextField) textSkin.getTarget();
            setSizeInternal(text.getWidth(), text.getHeight(), true);
            return;
        }
        if (content == null) return;
        // Validated first, so its size is current.
        content.validate();
        // An explicit size wins over the content's.
        float w = isExplicitWidth() ? getWidth() : content.getWidth();
        float h = isExplicitHeight() ? getHeight() : content.getHeight();
        setSizeInternal(w, h, true);
    }
}
