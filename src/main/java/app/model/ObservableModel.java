package app.model;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * A model that tells its observers when its data changes ({@link #onDataChange}) and when its
 * status changes ({@link #onStatusChange}); the subclass dispatches them.
 */
public class ObservableModel {
    /**
     * Final, so a listener added here stays until it is removed.
     */
    public final Signal<Event> onDataChange = new Signal<>();
    public final Signal<Event> onStatusChange = new Signal<>();
}
