package yo.lib.gl.ui;

import app.display.TextField;
import app.display.TextStyle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.RsMotionEvent;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

/**
 * The temperature of the moment's weather, large, at the head of the inspector's folder. While it
 * is expandable a tap on it tells {@link #onAction}, and the folder opens or closes the inspector.
 */
public class TemperatureIndicator extends UiContainer {
    /** Told when the indicator becomes expandable or stops being so. */
    public final Signal<Event> onExpandableChange = new Signal<>();
    /** A tap on the expandable indicator. */
    public final Signal<Object> onAction = new Signal<>();

    private final MomentModel momentModel;
    private final TextField txt;
    private boolean expandable = true;
    /**
     * Model changes are posted to this control's thread rather than handled where they are
     * dispatched.
     */
    private final EventListener<Object> onModelChange = e -> getThreadController().post(this::update);

    public TemperatureIndicator(MomentModel momentModel) {
        this.momentModel = momentModel;
        name = "temperatureIndicator";
        txt = new TextField(new TextStyle(40f));
        txt.name = "temperature";
        addChild(txt);
    }

    public void setFontStyle(TextStyle style) {
        txt.setStyle(style);
        invalidate();
    }

    /** The temperature as shown. */
    public TextField getTextField() {
        return txt;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean value) {
        // Setting the same value neither relayouts nor dispatches.
        if (expandable == value) return;
        expandable = value;
        invalidate();
        onExpandableChange.dispatch(new Event("expandableChange"));
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The indicator listens only while on stage. The update catches up on changes missed while
        // off.
        momentModel.getOnChange().add(onModelChange);
        update();
    }

    @Override
    protected void doStageRemoved() {
        momentModel.getOnChange().remove(onModelChange);
        super.doStageRemoved();
    }

    /** Shows the model's temperature; an empty text without weather. */
    public void update() {
        // A posted update can arrive after dispose, and it is dropped then.
        if (isDisposed()) return;
        MomentWeather w = momentModel.weather;
        // Without weather the text is empty, not a stale temperature.
        txt.setText(w.have ? WeatherUtil.formatTemperature(w, w.temperature, false, true) : "");
        invalidate();
    }

    /** The temperature at the right of the indicator, centred down it. */
    @Override
    protected void doLayout() {
        super.doLayout();
        // Unless a size is given, the indicator takes the text's size.
        float w = isExplicitWidth() ? getWidth() : txt.getWidth();
        float h = isExplicitHeight() ? getHeight() : txt.getHeight();
        // The text is right-aligned. A width of 200 with text 80 wide puts the text at x 120.
        txt.setX(w - txt.getWidth());
        txt.setY((h - txt.getHeight()) / 2f);
        setSizeInternal(w, h, true);
    }

    @Override
    protected void doMotion(RsMotionEvent e) {
        super.doMotion(e);
        // Touches on a non-expandable or disabled indicator are neither handled nor consumed.
        if (!expandable || isDisabled()) return;
        if (e.action == RsMotionEvent.DOWN) {
            setPressed(true);
            // Only the down is marked consumed; the up and the cancel are not.
            e.consumed = true;
        } else if (e.action == RsMotionEvent.UP) {
            // A tap needs a press that started here and the finger still over the indicator on
            // release.
            boolean tap = isPressed() && isHit();
            setPressed(false);
            if (tap) onAction.dispatch(null);
        } else if (e.action == RsMotionEvent.CANCEL) {
            setPressed(false);
        }
    }
}
