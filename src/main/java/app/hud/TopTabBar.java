package app.hud;

import app.display.TextField;
import app.display.TextStyle;
import app.settings.BaseWindow;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.RsMotionEvent;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;

/**
 * The bar at the top of the landscape-orientation and TV screens, in the place of the search
 * widget: the selected location's name in {@link #txt}. A tap on the interactive bar tells
 * {@link #onSelect} (the screen opens the location search). Its text takes the alpha of the theme's
 * default skin key and, while pressed, the colour of its selected skin key.
 */
public class TopTabBar extends UiContainer {
    public final Signal<Event> onSelect = new Signal<>();
    /** The location's name. */
    public final TextField txt = new TextField(new TextStyle(16f));

    private final BaseWindow window;
    /**
     * Theme keys used until the setters replace them.
     */
    private String defaultSkinId = "alpha";
    private String selectedSkinId = "color";
    private float baseY;
    /**
     * Location changes post the update instead of running it inside the dispatch.
     */
    private final EventListener<Object> locationListener = e -> getThreadController().post(this::update);

    public TopTabBar(BaseWindow window) {
        this.window = window;
        name = "topTabBar";
        txt.name = "title";
        addChild(txt);
    }

    /** The theme key of the text's alpha. */
    public void setDefaultSkinId(String value) {
        defaultSkinId = value;
        invalidate();
    }

    /** The theme key of the text's colour while pressed. */
    public void setSelectedSkinId(String value) {
        selectedSkinId = value;
        invalidate();
    }

    /** The y the bar rests at. */
    public void setBaseY(float value) {
        baseY = value;
        // Moves the bar now. getBaseY returns the resting y even after the bar has been moved
        // elsewhere.
        setY(value);
    }

    public float getBaseY() {
        return baseY;
    }

    private Location getLocation() {
        return window.getLocationContext().getLocation();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The bar listens only while on stage and refreshes at once, since changes made off stage
        // were not heard.
        getLocation().onChange.add(locationListener);
        update();
    }

    @Override
    protected void doStageRemoved() {
        getLocation().onChange.remove(locationListener);
        super.doStageRemoved();
    }

    private void update() {
        // A posted update may arrive after disposal and then does nothing.
        if (isDisposed()) return;
        LocationInfo info = getLocation().getInfo();
        // Empty title while the location has no info.
        txt.setText(info != null ? info.formatTitle() : "");
        invalidate();
    }

    @Override
    protected void doLayout() {
        GlStage stage = getStage();
        // Padding is 8 times the ui scale: 16 at scale 2, and 8 off stage.
        float pad = 8f * (stage != null ? stage.getUiManager().getScale() : 1f);
        // Off stage, the text keeps its last alpha and colour.
        if (stage != null) {
            UiManager ui = stage.getUiManager();
            txt.setAlpha(ui.getFloat(defaultSkinId));
            // The text is white when not pressed.
            txt.setColor(isPressed() ? ui.getColor(selectedSkinId) : 0xffffff);
        }
        // Text plus padding on both sides, and never below the minimum width: text 100 wide at
        // scale 1 gives 116.
        float w = Math.max(getMinWidth(), txt.getWidth() + 2 * pad);
        // An explicit height is kept, and the text is centred vertically within it.
        float h = isExplicitHeight() ? getHeight() : txt.getHeight() + 2 * pad;
        txt.setX(pad);
        txt.setY((h - txt.getHeight()) / 2f);
        setSizeInternal(w, h, true);
    }

    @Override
    protected void doMotion(RsMotionEvent e) {
        // Super sees every event, even while the bar is not interactive.
        super.doMotion(e);
        if (!isInteractive()) return;
        if (e.action == RsMotionEvent.DOWN) {
            setPressed(true);
            // Marks the press consumed.
            e.consumed = true;
        } else if (e.action == RsMotionEvent.UP) {
            // A tap needs the press to have started here and the release to land on the bar.
            boolean tap = isPressed() && isHit();
            // Pressed is cleared before onSelect, so the bar is already released when listeners
            // run.
            setPressed(false);
            if (tap) onSelect.dispatch(new Event("select"));
        } else if (e.action == RsMotionEvent.CANCEL) {
            setPressed(false);
        }
        // Lays out again after each event so the pressed colour shows.
        invalidate();
    }

    @Override
    protected void doDispose() {
        // Drops the listeners so the screen hears no taps after disposal.
        onSelect.removeAll();
        super.doDispose();
    }
}
