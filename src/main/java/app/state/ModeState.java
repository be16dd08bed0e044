package app.state;

public final class ModeState {

    private static boolean enabled = false;

    public static final ModeState INSTANCE = new ModeState();

    private static rs.lib.mp.event.Signal<rs.lib.mp.event.Event> changedEvent = new rs.lib.mp.event.Signal<rs.lib.mp.event.Event>();

    private ModeState() {
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    /** {@link #isEnabled} under the name of callers that ask whether internet access is locked. */
    public static boolean isInternetLocked() {
        return isEnabled();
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
