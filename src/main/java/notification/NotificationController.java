package notification;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import core.AppContext;
import options.OngoingNotificationOptions;
import rs.lib.mp.event.Signal;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;

/**
 * Owns the ongoing notification: starts OngoingNotificationService when its option is on (the
 * service stops itself when it goes off) and tells onChange when the option flips.
 */
public class NotificationController {
    /** The command that has the running service show the weather again. */
    public static final String ACTION_UPDATE = "yo.notification.UPDATE";

    public final Signal<Object> onChange = new Signal<>();
    private boolean enabled;

    public void start() {
        // Every option change reruns apply, and apply acts only when the notification option
        // flips.
        YoModel.options.onChange.add(e -> apply());
        apply();
    }

    /** Shows the weather in the notification again, if it is on. */
    public void update() {
        // Sends the command only to a running service, so an update never starts one.
        if (!enabled || !OngoingNotificationService.running) return;
        Context context = AppContext.get().getContext();
        context.startService(new Intent(context, OngoingNotificationService.class).setAction(ACTION_UPDATE));
    }

    private void apply() {
        boolean value = OngoingNotificationOptions.isEnabled();
        // An unchanged value starts nothing and dispatches nothing.
        if (enabled == value) return;
        enabled = value;
        if (enabled) {
            Context context = AppContext.get().getContext();
            // On Android 8 and later, a service started this way must call startForeground within
            // a few seconds.
            ContextCompat.startForegroundService(context, new Intent(context, OngoingNotificationService.class));
        }
        // Dispatched both when the option turns on and when it turns off.
        onChange.dispatch(null);
    }
}
