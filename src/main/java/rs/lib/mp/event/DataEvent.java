package rs.lib.mp.event;

/** An event that carries a payload. */
public class DataEvent extends Event {
    public Object data;

    public DataEvent(String type, Object data) {
        super(type);
        // Any payload, null too; the event's type tells listeners what it holds.
        this.data = data;
    }
}
