/*
 * Lays out an icon and a text field in a row with a box layout, the two aligned across it.
 * Changing the text or the spacing marks the row for a new layout.
 */
package rs.lib.mp.ui;

import app.display.TextField;
import app.geometry.BoxLayout;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.TextureBitmap;

/** An icon and a text field in a row, the spacing apart, centred across it. */
public class IconLabel extends UiContainer {
    private final TextField label;

    public IconLabel(TextureBitmap icon, TextField label) {
        super(new BoxLayout());
        this.label = label;
        ((BoxLayout) getLayout()).setVerticalAlign(Layout.CENTER);
        addChild(icon);
        addChild(label);
    }

    public TextField getLabel() {
        return label;
    }

    public void setText(String text) {
        label.setText(text);
        // A new text can change the label's width, so the row is measured again.
        invalidate();
    }

    public void setSpacing(float value) {
        ((BoxLayout) getLayout()).setGap(value);
        invalidate();
    }
}
