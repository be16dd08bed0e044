package app.host;

/**
 * The user's session: it runs while an activity of the app is visible, as the host's activity
 * lifecycle tracker tells.
 */
public class SessionManager {
    private boolean enabled;

    public void subscribe() {
        ActivityLifecycleTracker tracker = YoHost.getInstance().getActivityCallbacks();
        // Until the tracker's first state event, isEnabled reports false. Any state other than
        // background enables it.
        tracker.stateEvent.add(e -> enabled = tracker.state != ActivityLifecycleTracker.STATE_BACKGROUND);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
