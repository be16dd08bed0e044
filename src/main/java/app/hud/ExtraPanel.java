/*
 * Shows the name of the location's weather station in one text line and hides the panel when there
 * is none. It listens to location changes only while on a stage. doStageAdded subscribes and
 * refreshes at once, and doStageRemoved unsubscribes. Each change posts update to the panel's
 * thread controller.
 */
package app.hud;

import app.display.TextField;
import app.display.TextStyle;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiContainer;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.StationInfo;

/**
 * The info flow's extra line: the weather station that the location's current weather comes from,
 * when the user chose one. Hidden without a station.
 */
public class ExtraPanel extends UiContainer {
    private final LandscapeView view;
    private final TextField txt = new TextField(new TextStyle(14f));
    /**
     * Posts the refresh instead of running it in place, so update always runs through the panel's
     * thread controller.
     */
    private final EventListener<Object> locationListener = e -> getThreadController().post(this::update);

    public ExtraPanel(LandscapeView view) {
        this.view = view;
        name = "extraPanel";
        addChild(txt);
    }

    public void setFontStyle(TextStyle style) {
        if (style != null) txt.setFontStyle(style);
        invalidate();
    }

    private Location getLocation() {
        return view.getAppWindow().getLocationContext().getLocation();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getLocation().onChange.add(locationListener);
        update();
    }

    @Override
    protected void doStageRemoved() {
        getLocation().onChange.remove(locationListener);
        super.doStageRemoved();
    }

    private void update() {
        // A posted update can arrive after disposal; in that case it does nothing.
        if (isDisposed()) return;
        LocationInfo info = getLocation().getInfo();
        StationInfo station = info != null ? info.getStationInfo() : null;
        String name = station != null ? station.getName() : null;
        // With no info, no station or no name, the text is cleared and the panel is hidden.
        txt.setText(name != null ? name : "");
        setVisible(name != null);
        invalidate();
    }

    @Override
    protected void doLayout() {
        // The width stays as the container set it; the height then follows the text laid out
        // within that width.
        txt.setMaxWidth(getWidth());
        setSizeInternal(getWidth(), txt.getHeight(), false);
    }
}
