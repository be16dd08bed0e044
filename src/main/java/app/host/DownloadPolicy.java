/*
 * Decides whether downloads may be scheduled from the activity state kept by the host's lifecycle
 * tracker. Once subscribe has been called, it forwards that tracker's state changes through its
 * own stateEvent.
 */
package app.host;

import app.remoteconfig.RemoteConfigSettings;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

/**
 * Decides whether downloads may be scheduled, based on the app's activity state.
 */
public class DownloadPolicy {

    public Signal stateEvent = new Signal<>();
    private EventListener stateListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            stateEvent.dispatch(null);
        }
    };

    private EventListener eventListener = (EventListener<Event>) e -> ignoreEvent(e);

    /**
     * Checks that downloads allowed by policy
     */
    public boolean canDownload() {
        RemoteConfigSettings remoteConfigSettings = YoHost.getInstance().getRemoteConfigSettings();
        boolean background = isBackground();
        // Only the background state can return true. When the host is ready, the remote flag must
        // also be set. For example, background with a ready host and the flag false gives false.
        if (background && YoHost.getInstance().isReady()) {
            boolean allowForegroundService = remoteConfigSettings.getBoolean("schedule_downloads_when_foreground_service_2");
            if (!allowForegroundService) {
                return false;
            }
        }

        return background;
    }

    public boolean isBackground() {
        return YoHost.getInstance().getActivityCallbacks().state == ActivityLifecycleTracker.STATE_BACKGROUND;
    }

    public void subscribe() {
        // stateEvent fires only after this registration.
        YoHost.getInstance().getActivityCallbacks().stateEvent.add(stateListener);
        YoHost.getInstance().getNotificationManager().onChange.add(eventListener);
    }

    private static void ignoreEvent(Event e) {

    }
}
