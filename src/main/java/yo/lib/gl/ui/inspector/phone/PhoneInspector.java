package yo.lib.gl.ui.inspector.phone;

import app.display.TextStyle;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * The inspector of the phone screen, opened under the temperature indicator of its folder: the
 * classic inspector's time, temperature and weather lines in shorter pages, in the phone's font
 * colour.
 */
public class PhoneInspector extends ClassicInspector {
    /** Lines a page on the phone. */
    private static final int PHONE_ROW_COUNT = 3;

    public TextStyle windFontStyle = new TextStyle(14f);
    /**
     * White unless the theme sets it.
     */
    private int fontColor = 0xffffff;

    public PhoneInspector(MomentModel momentModel) {
        super(momentModel);
        name = "phoneInspector";
        // Set in the constructor, before doInit splits the lines into pages: 16 lines of 3 a page
        // make 6 pages.
        flowRowCount = PHONE_ROW_COUNT;
    }

    public void setWindFontStyle(TextStyle value) {
        windFontStyle = value;
    }

    /** The colour of the temperature and the time. */
    public void setFontColor(int value) {
        fontColor = value;
        update();
    }

    public int getFontColor() {
        return fontColor;
    }

    @Override
    public void update() {
        // The parent sets the text colour first; the phone colour is put over it after, so the
        // order matters.
        super.update();
        // The parent's early return is not seen here, so the guard is repeated; before init the
        // colour is only stored.
        if (isDisposed() || !isInitialized()) return;
        getTemperatureTxt().setColor(fontColor);
    }
}
