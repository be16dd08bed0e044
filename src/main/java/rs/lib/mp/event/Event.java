package rs.lib.mp.event;

/**
 * Base of the events that signals carry: a type name, a consumed flag that a listener sets to stop
 * further handling, and the object the event is about.
 */
public class Event {
    private final String type;
    /**
     * Signal does not read it; later listeners check it themselves.
     */
    public boolean consumed;
    public Object target;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
