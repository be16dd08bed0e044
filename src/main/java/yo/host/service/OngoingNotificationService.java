/*
 * Runs the ongoing notification as an Android service. onCreate builds and starts a controller,
 * then asks the host to load the model. When the load finishes, onHostLoad stops the service if
 * the option is off; otherwise it subscribes to option changes and tells the controller the host
 * is loaded. Start commands reach the controller only after a model load completes. The stopping
 * flag lets tearDown stop the service at most once, and the destroyed flag and a nulled controller
 * turn late callbacks into no-ops.
 */
package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import notification.OngoingNotificationController;

import app.host.YoHost;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import core.ErrorReporter;
import core.DevFlags;

import core.Logger;

import yo.lib.mp.model.YoModel;

import options.OngoingNotificationOptions;

public class OngoingNotificationService extends Service{
    /**
     * Static process-wide flag, set in onCreate and cleared in onDestroy.
     */
    public static boolean running;
    private OngoingNotificationController controller;
    private boolean destroyed;
    public static boolean verbose = false;

    /**
     * Reacts only when the option has been switched off, tearing the service down once; changes
     * while enabled or already stopping are ignored.
     */
    private final EventListener<Event> optionsListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (OngoingNotificationOptions.isEnabled()) return;
            if (stopping) return;
            if (OngoingNotificationService.verbose) {
                Logger.log("OngoingNotificationService.onOptionsChange()");
            }
            tearDown();
        }
    };

    private void tearDown() {
        if (stopping) return;
        if (verbose) {
            Logger.log("OngoingNotificationService.doStopService(): stopping foreground service");
        }
        stopping = true;
        stopForeground(true);
        stopSelf();
    }


    private void forwardCommand(Intent intent) {
        if (controller == null) {
            if (verbose) {
                Logger.log("OngoingNotificationService.onStartCommand(): service already stopped. Skipping command ...");
            }
            return;
        }
        controller.handleCommand(intent);
    }
    private void onHostLoad() {
        boolean enabled = OngoingNotificationOptions.isEnabled();
        if (verbose) Logger.log("OngoingNotificationService.onHostLoad(), enabled=" + enabled + ",myIsDestroyed="+destroyed);
		// The model load can finish after onDestroy; returning here avoids re-adding the listener
		// and calling the nulled controller.
		if (destroyed) return;
        if (!enabled) {
            tearDown();
            return;
        }
        // A second registration is a bug: strict mode throws, otherwise it is reported and the
        // listener is not added again.
        if (YoModel.options.onChange.hasListener(this.optionsListener)) {
            RuntimeException e = new RuntimeException("onOptionsChange added twice!");
            if (DevFlags.strictMode) {
                throw e;
            }
            ErrorReporter.report(e);
        }
        else {
            YoModel.options.onChange.add(this.optionsListener);
        }
        controller.onHostLoaded();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean stopping;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        if (verbose) {
            Logger.log("OngoingNotificationService.onCreate(), processId=" + Process.myPid());
        }
        // Disposes any earlier controller before it is replaced.
        if (controller != null) controller.dispose();
        controller = new OngoingNotificationController(this);
        controller.start();
        // Host work waits for the model load; onHostLoad fires on completion.
        YoHost.getInstance().startModelLoad(this::onHostLoad);
    }

    @Override
    public void onDestroy() {
        Logger.logFormat("OngoingNotificationService", "onDestroy: stopping=%b", stopping);
        running = false;
        destroyed = true;
		if (controller != null) {
			controller.dispose();
			controller = null;
		}
        // Unsubscribes so the options model no longer holds this destroyed service.
        YoModel.options.onChange.remove(this.optionsListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (verbose) Logger.log("OngoingNotificationService.onStartCommand()" + intent);
        // Once stopping, NOT_STICKY keeps the system from recreating the service.
        if (stopping) {
			return Service.START_NOT_STICKY;
		}

        // The controller is null only after onDestroy, so there is nothing to forward.
        if (controller == null) return Service.START_STICKY;

        // The command waits for the model load, and forwardCommand checks the controller again
        // because the service may be destroyed in the meantime.
        YoHost.getInstance().startModelLoad(() -> forwardCommand(intent));
        return Service.START_STICKY;
    }

}
