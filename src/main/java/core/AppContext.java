package core;

import rs.lib.mp.event.Signal;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rs.lib.mp.thread.RsThread;

/**
 * The program's context: the Android application it runs in and its main thread. Set once from
 * the Application through {@link #init}.
 */
public final class AppContext {
    /**
     * Null until init. get() throws then, while reading the field directly gives null.
     */
    public static AppContext instance;

    /** The resource that failed to load at start, or null. */
    public static String failedResourceName;

    private final Application application;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AppContext(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        instance = new AppContext(application);
    }

    /** Dispatched on the main thread when something asks the app to bring its state up to date. */
    public final Signal<Object> onUpdate = new Signal<>();

    /** Asks the app (its windows) to bring its state up to date, on the main thread. */
    public void update() {
        // Posted even when already on the main thread, so onUpdate runs after the caller returns.
        handler.post(() -> onUpdate.dispatch(null));
    }

    public static AppContext get() {
        if (instance == null) throw new IllegalStateException("AppContext.init() was not called");
        return instance;
    }

    public static AppContext getInstance() {
        return get();
    }

    public Context getContext() {
        return application;
    }

    /** The context that activities are started from, with FLAG_ACTIVITY_NEW_TASK. */
    public Context getActivity() {
        return application;
    }

    public RsThread getMainThread() {
        return Dispatcher.main();
    }

    public RsThread mainThread() {
        return Dispatcher.main();
    }

    public RsThread getMainThreadController() {
        return Dispatcher.main();
    }

    public RsThread getThreadController() {
        return Dispatcher.main();
    }

    /** Runs work on the dispatcher thread, off the main thread. */
    public Executor getExecutor() {
        // Each command is posted to the dispatcher thread, which is started on first use.
        return command -> Dispatcher.getThread().post(command);
    }

    /** The resources the remote config's defaults are read from. */
    public Resources getConfigSource() {
        return application.getResources();
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isMainProcess() {
        // A secondary process has a name other than the package name, so this is false there.
        return application.getPackageName().equals(Application.getProcessName());
    }
}
