package rs.lib.mp.gl.ui;

/**
 * A control with optional content, a control (such as a LayoutContainer) drawn over the skin.
 * Unless its size is set, the component takes the size of its content.
 */
public class UiComponent extends UiControl {
    private UiControl content;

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
        if (content == value) return;
        if (content != null) removeChild(content);
        content = value;
        if (content != null) {
            content.buttonMode = false;
            addChild(content);
        }
        invalidate();
    }

    @Override
    protected void doLayout() {
        if (content == null) return;
        content.validate();
        float w = isExplicitWidth() ? getWidth() : content.getWidth();
        float h = isExplicitHeight() ? getHeight() : content.getHeight();
        setSizeInternal(w, h, true);
    }
}
