package rs.lib.mp.ui;

import rs.lib.mp.gl.ui.UiContainer;

/**
 * A control over a skin whose content is a layout container, sized by it unless set. It takes
 * touches through its motion listeners, not as a button.
 */
public class Panel extends UiContainer {
    public Panel(LayoutContainer content) {
        setContent(content);
        // Not a button: touches reach the panel through its motion listeners.
        buttonMode = false;
    }

    @Override
    public LayoutContainer getContent() {
        return (LayoutContainer) super.getContent();
    }
}
