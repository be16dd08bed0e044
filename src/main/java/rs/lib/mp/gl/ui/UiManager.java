package rs.lib.mp.gl.ui;

import core.AppContext;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.GlStage;
import text.TextFormat;
import text.TextFormats;
import theme.BaseStyle;

/**
 * The stage's user interface: the scale controls are drawn at, the theme that styles each control
 * as it is initialized, the light or dark scheme of the theme's palette, and the keyboard focus.
 */
public class UiManager {
    public final GlStage stage;
    /** Told when the scheme switches between light and dark. */
    public final Signal<Event> onSchemeChange = new Signal<>();

    /**
     * Read once, when the manager is made.
     */
    private final float scale = AppContext.get().getContext().getResources().getDisplayMetrics().density;
    private UiStyle theme;
    private boolean dark;
    private UiFocusManager focusManager;
    /** Nothing opens one yet. */
    private Overlay overlay;
    private boolean disposed;

    public UiManager(GlStage stage) {
        this.stage = stage;
    }

    public GlStage getStage() {
        return stage;
    }

    /** Screen pixels per density-independent pixel. */
    public float getScale() {
        return scale;
    }

    public UiStyle getTheme() {
        return theme;
    }

    /**
     * Controls already on the stage keep their old styling. applyTheme restyles them.
     */
    public void setTheme(UiStyle theme) {
        this.theme = theme;
    }

    public boolean isDark() {
        return dark;
    }

    public void setDark(boolean dark) {
        // Listeners hear only real switches, never a repeat of the current scheme.
        if (this.dark == dark) return;
        this.dark = dark;
        onSchemeChange.dispatch(new Event("schemeChange"));
    }

    public Signal<Event> getOnSchemeChange() {
        return onSchemeChange;
    }

    /** A colour of the theme's palette in the current scheme; 0 without a theme. */
    public int getColor(String key) {
        // 0 also for a name the palette lacks, so a missing colour cannot be told from a colour
        // set to 0.
        return theme == null ? 0 : theme.getPalette().getColor(key, dark);
    }

    /** A number of the theme's palette in the current scheme; NaN without a theme. */
    public float getFloat(String key) {
        // NaN never compares equal, so test the result with isNaN.
        return theme == null ? Float.NaN : theme.getPalette().getFloat(key, dark);
    }

    /** Styles a control as the theme says for its class and name; called when it is initialized. */
    public void initControl(UiControl control) {
        // Without a theme the control stays unstyled.
        if (theme != null) theme.initControl(control);
    }

    /** The layer shown above everything else, or null. */
    public Overlay getOverlay() {
        return overlay;
    }

    public UiFocusManager getFocusManager() {
        // Made on first use, then kept.
        if (focusManager == null) focusManager = new UiFocusManager(stage);
        return focusManager;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // Only sets the flag. Nothing is released here.
        disposed = true;
    }

    /** The theme as the app's style, with its font styles and skins; null when it is not one. */
    public BaseStyle getSkin() {
        // Null both with no theme and with a theme that is a plain UiStyle.
        return theme instanceof BaseStyle ? (BaseStyle) theme : null;
    }

    /** The text format of the theme's text, or null without an app style. */
    public TextFormat getTextFormat() {
        BaseStyle style = getSkin();
        return style == null ? null : TextFormats.fromFontStyle(style.getFontStyle());
    }

    /** A value of the theme's palette in the current scheme, as it was set; null without one. */
    public Object get(String key) {
        return theme == null ? null : theme.getPalette().get(key, dark);
    }

    /** The current scheme: "dark" or "light". */
    public String getScheme() {
        return dark ? "dark" : "light";
    }

    /**
     * Makes the theme the stage's and styles the controls already on the stage with it; controls
     * added later are styled as they are initialized.
     */
    public void applyTheme(UiStyle theme) {
        setTheme(theme);
        restyle(stage);
    }

    private void restyle(rs.lib.mp.pixi.DisplayObjectContainer container) {
        // Walks a copy, so an init that adds or removes children does not disturb the loop.
        // Children are fetched after their parent's init, so ones that init adds are styled too.
        for (rs.lib.mp.pixi.DisplayObject child : new java.util.ArrayList<>(container.getChildren())) {
            // Every matching init runs again, also on controls that were styled before.
            if (child instanceof UiControl) theme.initControl((UiControl) child);
            if (child instanceof rs.lib.mp.pixi.DisplayObjectContainer) restyle((rs.lib.mp.pixi.DisplayObjectContainer) child);
        }
    }

    /** The size of the screen the stage fills, in pixels. */
    public android.util.Size getScreen() {
        return new android.util.Size(stage.getWidth(), stage.getHeight());
    }
}
