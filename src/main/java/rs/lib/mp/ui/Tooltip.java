package rs.lib.mp.ui;

import app.display.TextField;
import app.display.TextStyle;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.SolidRect;

/**
 * A callout: a text on a background of one colour, with padding around it, and a pointer centred
 * under it, tinted like the background.
 */
public class Tooltip extends UiControl {
    private final SolidRect background = new SolidRect();
    private final TextField label = new TextField(new TextStyle(14f));
    private PointerSkin pointer;
    private int backgroundColor = 0x000000;

    public Tooltip() {
        buttonMode = false;
        addChild(background);
        addChild(label);
    }

    public void setPointer(PointerSkin value) {
        // The old pointer is removed first, so at most one pointer is ever a child.
        if (pointer != null) removeChild(pointer);
        pointer = value;
        if (pointer != null) addChild(pointer);
        invalidate();
    }

    public void setFontStyle(TextStyle style) {
        label.setStyle(style);
        invalidate();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    /** The padding is half the text's size; the pointer's tip is the bottom centre, below the box. */
    @Override
    protected void doLayout() {
        // Size 14 gives padding 7, so a 100x20 text makes a 114x34 box.
        float padding = label.getStyle().getSize() / 2f;
        float w = label.getWidth() + 2 * padding;
        float h = label.getHeight() + 2 * padding;
        label.setX(padding);
        label.setY(padding);
        background.setSize(w, h);
        background.setColor(backgroundColor);
        if (pointer != null) {
            pointer.setX(w / 2f);
            pointer.setY(h);
            // The tint is set on every layout, so a colour set before the pointer still reaches
            // it.
            pointer.getImage().setColor(backgroundColor);
        }
        // The size is the box alone; the pointer at y = h lies below it, outside that size.
        setSizeInternal(w, h, true);
    }
}
