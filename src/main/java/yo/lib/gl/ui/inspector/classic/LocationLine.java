/*
 * Shows the title of the selected location and refreshes it whenever the location manager fires
 * onChange. doAttach creates the text field once and subscribes on every attach, and doDetach
 * unsubscribes, so attach and detach must come in pairs to avoid double listeners. The listener
 * posts work to the inspector's thread controller, which invalidates the inspector and reruns
 * update.
 */
package yo.lib.gl.ui.inspector.classic;

import app.display.TextField;
import app.display.TextFieldFactory;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class LocationLine extends TabletInspectorLine {
    private TextField myTxt;

    public LocationLine() {

    }

    private void updateColor() {
        myTxt.setColor(inspector.getTextColor());
        myTxt.setAlpha(inspector.getTextAlpha());
    }

    @Override public void doAttach() {
        if (myTxt == null) {
            myTxt = TextFieldFactory.INSTANCE.create(inspector.fontStyle);
            myTxt.align = 0;
        }
        // The text field is made on the first attach only; the listener is added on each attach,
        // since doDetach removes it.
        inspector.momentModel.location.getLocationManager().onChange.add(onLocationManagerChange);
    }

    @Override public void doDetach() {
        inspector.momentModel.location.getLocationManager().onChange.remove(onLocationManagerChange);
    }

    @Override public DisplayObject getView() {
        return myTxt;
    }

    @Override public void onSchemeChange() {
        updateColor();
    }

    @Override public void update() {
        LocationManager locationManager = inspector.momentModel.location.getLocationManager();
        // The selected id goes through resolveId first, and the resolved id is the one that must
        // exist in LocationInfoCollection.
        String locationId = locationManager.resolveId(locationManager.getSelectedId());
        LocationInfo info = LocationInfoCollection.get(locationId);
        // A missing info entry throws, naming the id, rather than leaving the text blank.
        if (info == null) throw new RuntimeException("info missing for locationId=" + locationId);
        String title = info.formatTitle();
        myTxt.setText(title);
        updateColor();
    }

    /**
     * The listener is held in a field so that doDetach removes the same instance doAttach added.
     */
    private EventListener<Event> onLocationManagerChange = o -> {
        // The refresh runs through the inspector's thread controller rather than inside the event
        // callback; the posted lambda returns null as its result.
        inspector.getThreadController().post(() -> {
            inspector.invalidate();
            update();
            return null;
        });
    };
}
