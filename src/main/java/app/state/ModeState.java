package app.state;

/** The internet-locked mode that the remote config sets: while enabled, the app makes no weather requests of its own. */
public final class ModeState {

    private static boolean enabled = false;

    public static final ModeState INSTANCE = new ModeState();

    private static rs.lib.mp.event.Signal<rs.lib.mp.event.Event> changedEvent = new rs.lib.mp.event.Signal<rs.lib.mp.event.Event>();

    private ModeState() {
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void setEnabled(boolean value) {
        // Setting the same value again dispatches nothing, so listeners only hear real changes.
        if (enabled == value) return;
        enabled = value;
        // The event carries no payload; listeners must read isEnabled themselves.
        changedEvent.dispatch(null);
    }

    /**
     * @return the changedEvent
     */
    public final rs.lib.mp.event.Signal<rs.lib.mp.event.Event> getChangedEvent() {
        // Every instance returns the same static dispatcher.
        return changedEvent;
    }
}
