/*
 * Sets up the app's process-wide state once per process. The private constructor, reached only
 * through start, installs the analytics and error backends, global library flags, options, remote
 * config, lifecycle and screen receivers, alarm executors and ad units. Model loading waits until
 * startModelLoad creates the single YoModelLoadTask; when it finishes, completeModelLoad builds
 * the runtime services and sets ready, then posts onStartupFinished. Save and write tasks collect
 * in one watching CompositeTask so whenWorkFinished can wait for them. setModel must run before
 * the load finishes, and both load paths check the calling thread with ThreadGuard.
 */
package app.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.deskclock.YoAlarmInitReceiver;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import advert.AdConfig;
import advert.InterstitialOwner;
import advert.NativeSplashOwner;
import advert.RewardedVideoOwner;
import ads.AdManager;
import alerts.AlertsManager;
import appinfo.AppVersion;
import core.AppContext;
import core.Logger;
import platform.RemoteConfigManager;
import base.ScreenInfo;
import clock.ClockActivities;
import clock.ClockConfig;
import clock.TaskExecutor;
import clockdata.ClockProvider;
import config.ActivityControllerFactory;
import config.LibConfig;
import consent.ConsentFactory;
import controller.ActivityController;
import devtools.DevTools;
import app.weather.download.WeatherDownloadScheduler;
import rs.lib.mp.event.Signal;
import feed.FeedManager;
import files.FileHelper;
import forecast.ForecastNotifier;
import gdpr.GdprController;
import geo.LocationService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import landscape.LandscapeConfig;
import landscapeinfo.NativeLandscapeInfoLoader;
import loading.SettingsFlags;
import loading.YoModelLoadTask;
import app.log.CommentLog;
import media.MediaHelper;
import natives.NativeConfig;
import notification.NotificationController;
import units.SettingsStore;
import platform.Analytics;
import platform.AnalyticsBackend;
import platform.DebugLog;
import core.DevFlags;
import platform.ErrorBackend;
import core.ErrorReporter;
import platform.LoadController;
import prefs.BillingModelFactory;
import options.YoOptions;
import prefs.TemperatureNotification;
import app.widget.WidgetRegistry;
import app.remoteconfig.RemoteConfigSettings;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import scene.SceneConfig;
import screen.FileUriResolver;
import screen.HostScreen;
import share.ShareHelper;
import app.state.ModeState;
import text.StringUtils;
import timer.DelayTimer;
import time.TimeUtils;
import yo.lib.mp.gl.sound.SoundNames;
import rs.lib.mp.thread.ThreadGuard;
import tracking.TrackingManager;
import util.NightMode;
import app.util.UrlOpener;
import views.ListConfig;
import views.ViewConfig;
import wallpaper.WallpaperConfig;
import widget.WidgetUpdater;
import work.WorkScheduler;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.app.R;
import yo.host.YoApplication;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.Version;
import yo.lib.mp.model.YoAdvertisingModel;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.YoRemoteConfig;
import yo.lib.mp.model.landscape.LoadShowcaseTask;
import yo.lib.mp.model.location.GeoLocationMonitor;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.Options;
import yo.lib.mp.model.options.OptionsLoadTask;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.notification.rain.WeatherUpdateWorker;

/**
 * Application host singleton.
 */
public class YoHost {
    /**
     * Set by the constructor before any other step, so getInstance() works from callbacks created
     * during construction; start is the only place a host is made.
     */
    private static YoHost instance;

    /**
     * Lets library code ask whether the model is ready and start loading it; both calls go through
     * getInstance(), so they only work after start has run.
     */
    public LoadController
            mainThreadRunner = new LoadController() {
        @Override
        public boolean isLoaded() {
            // True only once the load task exists and has finished, so it is false before anything
            // has called load.
            return getInstance().isModelFinished();
        }

        @Override
        public void load(Runnable doneCallback) {
            // Goes through startModelLoad, so repeated calls share one load task, and a finished
            // load runs the callback at once.
            getInstance().startModelLoad(doneCallback);
        }
    };
    /**
     * Commonly used signals
     */
    public Signal<Object> stateSignal = new Signal<>();

    /**
     * Dispatched both when the session count rises to 1 and when it falls back to 0, so listeners
     * read hasPendingRequests to tell busy from idle.
     */
    public Signal<Object> idleSignal = new Signal<>();
    /**
     * Emitted by screenReceiver only when the tracked screenOn flag actually changes, so repeated
     * broadcasts in the same state emit nothing.
     */
    public Signal<Object> screenOnSignal = new Signal<>();
    public Signal<Object> screenOffSignal = new Signal<>();
    /**
     * Emitted by onConfigurationChanged only when the night bit of the UI mode flips.
     */
    public Signal<Object> configSignal = new Signal<>();

    public HostFactory factory = new HostFactory();

    public RenderTexture resourceHelper = new RenderTexture();

    public ConsentFactory consentFactory = new ConsentFactory();

    private final YoApplication app;

    private TrackingManager trackingManager;
    private ForecastNotifier forecastNotifier;

    /**
     * Removing a listener that was never added does nothing, since orientationListeners is a set.
     */
    public void removeOrientationListener(OrientationListener listener) {
        orientationListeners.remove(listener);
    }

    private RemoteConfigSettings remoteConfigSettings;

    private WidgetRegistry widgetRegistry;
    /**
     * Assigned once through setModel; completeModelLoad throws if it is still null when the load
     * finishes.
     */
    private SettingsFlags model;
    /**
     * Number of active sessions
     */
    private int pendingRequests = 0;
    /**
     * Changed only by onPause and onResume, and each returns early when the flag is already in the
     * requested state.
     */
    private boolean paused = false;
    /**
     * Last host stop time
     */
    private long lastStopTime = 0;
    /**
     * Startup exception. If not null, the host cannot function normally
     */
    public Exception startupError;
    /**
     * Created and installed into ErrorReporter before the other constructor steps, so failures
     * reported later in construction have a backend.
     */
    public ErrorBackend errorBackend;
    public AnalyticsBackend analyticsBackend;
    private DisplayHelper displayHelper;
    private MessageLog messageLog;
    private WeatherDownloadScheduler downloadScheduler;
    private AdManager adManager;
    /**
     * Set true only at the end of a successful completeModelLoad; stays false when the load task
     * reports an error.
     */
    private boolean ready = false;
    private ActivityLifecycleTracker activityCallbacks;
    private SessionManager sessionManager;

    private NotificationController notificationManager;
    private FeedManager feedManager;

    private AlertsManager alertsManager;

    /**
     * Starts as portrait and is replaced from the resources configuration; onConfigurationChanged
     * compares against it to detect rotation.
     */
    private int orientation;
    /**
     * Only its night bits are compared, and it is replaced only when night mode actually changes,
     * not on every configuration change.
     */
    private int uiMode;
    /**
     * A set, so adding the same listener twice registers it once, and notification order is
     * unspecified.
     */
    private Set<OrientationListener> orientationListeners = new HashSet<>();
    /**
     * Method tracing of the host startup
     */
    private boolean tracingEnabled = false;
    /**
     * Method tracing of the model load completion
     */
    private boolean loadTracing = false;
    /**
     * Initialized from the real screen state before screenReceiver is registered, so the first
     * broadcast compares against a true value.
     */
    private boolean screenOn;
    /**
     * Created by the first startModelLoad call and never replaced, so the model loads at most once
     * per host.
     */
    private YoModelLoadTask loadTask;
    /**
     * Id of the location service now given to the geo monitor; locationServiceListener compares
     * against it to skip needless replacements.
     */
    private String locationServiceId;
    private LandscapePurger landscapePurger;
    private WeatherLoadListener weatherLoadListener;
    /**
     * Created in completeModelLoad before any listener that adds tasks to it is registered; it
     * watches every added task so whenWorkFinished can wait for all of them.
     */
    private CompositeTask workGroup;


    /**
     * Wall-clock milliseconds taken early in construction; the final init log subtracts it to
     * report startup time.
     */
    public static long startTime;

    public boolean dirty = false;

    private final EventListener<Event>
            writeStartListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Each write transaction of the location repository joins workGroup when it starts, so
            // whenWorkFinished also waits for repository writes.
            rs.lib.mp.task.Task task = ((TaskEvent) e).getTask();
            workGroup.add(task);
        }
    };

    /**
     * Created on the first finished options save and reused afterwards; it delays the landscape
     * purge by the interval passed as 20000.
     */
    private DelayTimer debounceTimer;

    /**
     * Adds each options save task to workGroup and, once it finishes, schedules a debounced
     * landscape purge through purgeListener.
     */
    private final EventListener<Event>
            optionsSaveListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            rs.lib.mp.task.Task task = ((TaskEvent) e).getTask();
            workGroup.add(task);
            // addOnce attaches the purge trigger to this one save task only, so finished tasks do
            // not keep references to it.
            task.onFinishSignal.addOnce(purgeListener);
        }
    };

    private final EventListener<Event>
            purgeListener = new EventListener<Event>() {

        // The timer's event is ignored; the purge itself is delegated entirely to landscapePurger.
        private void purgeLandscapes(Event e) {
            landscapePurger.onPurgeTime();
        }

        @Override
        public void onEvent(Event e) {
            // Built lazily, so no timer exists until an options save has actually finished.
            if (debounceTimer == null) {
                debounceTimer = new DelayTimer(20000L, 1);
                debounceTimer.onTick.add((eventx) -> purgeLandscapes(eventx));
            }
            // Resetting before starting restarts the countdown on each finished save, so saves
            // arriving in quick succession keep pushing the purge back.
            debounceTimer.reset();
            debounceTimer.start();
        }
    };

    /**
     * instance is set first, so callbacks that call getInstance() work even if fired during
     * construction. If checkFloatSupport fails, the whole configuration block is skipped and
     * startupError keeps the failure, but the free-edition ad setup after it still runs.
     */
    private YoHost(YoApplication application) {
        instance = this;
        app = application;
        // isTest is forced off here, so the test-only branches below (scene test mode, test ad
        // ids, comment logging) take their production path.
        DevFlags.isTest = false;
        analyticsBackend = factory.createAnalyticsBackend();
        Analytics.setBackend(analyticsBackend);
        errorBackend = factory.createErrorBackend();
        ErrorReporter.setBackend(errorBackend);


        AppContext.init(app);
        configureEditionAndStore();

        startTime = System.currentTimeMillis();
        if (tracingEnabled) Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        // A non-null result leaves every field set up inside the following block unassigned,
        // including displayHelper and notificationManager.
        startupError = checkFloatSupport();

        if (startupError == null) {
            // Portrait is the fallback; a missing resources object or configuration is reported
            // instead of thrown, and uiMode then stays 0.
            orientation = Configuration.ORIENTATION_PORTRAIT;
            Resources resources = application.getResources();
            if (resources != null) {
                if (resources.getConfiguration() != null) {
                    orientation = resources.getConfiguration().orientation;
                    uiMode = resources.getConfiguration().uiMode;
                } else {
                    ErrorReporter.report(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
                }
            } else {
                ErrorReporter.report(new IllegalStateException("myApplication.getResources() is null"));
            }

            // configureEditionAndStore has just set Version.RELEASE to true and the store to BETA,
            // so isDebug ends false while isBetaOrDebug ends true through the store check.
            DevFlags.isDebug = !Version.RELEASE;
            DevFlags.isBetaOrDebug = (YoModel.store == Store.BETA) || !Version.RELEASE;
            HostScreen.productionMode = !DevFlags.isTest;
            ViewConfig.productionMode = !DevFlags.isTest;
            ListConfig.productionMode = !DevFlags.isTest;
            SceneConfig.testMode = DevFlags.isTest;
            WallpaperConfig.enabled = true;
            ClockConfig.enabled = true;
            LandscapeConfig.enabled = true;

            // configureDebugFlags runs only for non-release builds.
            if (DevFlags.isDebug) configureDebugFlags();
            if (DevFlags.isBetaOrDebug) DebugLog.enabled = true;
            // The factory looks up getInstance() at call time rather than capturing this host, so
            // it always uses the current instance.
            LibConfig.activityControllerFactory = new ActivityControllerFactory() {
                @Override
                public ActivityController create(Activity activity) {
                    return getInstance().factory.createActivityController(activity);
                }
            };
            LibConfig.uriProvider = name -> FileUriResolver.INSTANCE.resolve(name);
            LibConfig.fileProviderAuthority = "yo.app.fileprovider";
            // Scoped storage is switched on from API level 29 upward; on 28 or lower it stays off.
            LibConfig.useScopedStorage = Build.VERSION.SDK_INT >= 29;
            if (DevFlags.isBetaOrDebug) {
                Logger.logFormat("Host", "init: using scoped storage %b", LibConfig.useScopedStorage);
            }
            LibConfig.fileHelper = new FileHelper(application);
            LibConfig.shareHelper = new ShareHelper(application);
            CommentLog.INSTANCE.setEnabled(DevFlags.isDebug || DevFlags.isTest);
            if (DevFlags.isBetaOrDebug) {
                initDebugTools();
            }

            OngoingNotificationService.verbose = true;
            // emptyListener discards every event, so this subscription leaves the log signal's
            // output unchanged.
            Logger.getLogSignal().subscribe(emptyListener);

            LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;

            displayHelper = new DisplayHelper();
            if (YoModel.isFree()) {
                adManager = new AdManager();
            }

            // Options live in options.json inside the app's private files directory; only the load
            // task is attached here, and loading happens through that task later.
            Options options = new YoOptions(getContext().getFilesDir().getAbsolutePath() + "/options.json");
            YoModel.options = options;
            options.loadTask = new OptionsLoadTask(options);
            boolean paidNoAds = DevFlags.isTest;
            AdConfig.gdprProvider = consentFactory.createProvider();

            // maxMemory is the heap ceiling and totalMemory the heap currently reserved; integer
            // division by 1048576 gives whole MiB, so 268435456 bytes logs as 256MB.
            String message = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT
                    + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB, memory consumed: "
                    + Runtime.getRuntime().totalMemory() / 1048576L + "MB, flavor: unlimitedBeta";
            if (!DevFlags.isTest) {
                Logger.log(message + ", arch: " + System.getProperty("os.arch"));
            }

            LibConfig.platformSupport = factory.createPlatformSupport();

            // Remote config
            RemoteConfigManager remoteConfigManager = factory.createRemoteConfigManager();
            // The same RemoteConfigManager backs both the host's settings wrapper and the model's
            // YoRemoteConfig, so both read one source.
            remoteConfigSettings = new RemoteConfigSettings(remoteConfigManager);
            YoRemoteConfig remoteConfig = new YoRemoteConfig(remoteConfigManager);
            YoModel.remoteConfig = remoteConfig;

            LibConfig.mediaHelper = new MediaHelper();

            activityCallbacks = new ActivityLifecycleTracker();
            app.registerActivityLifecycleCallbacks(activityCallbacks);
            notificationManager = new NotificationController();
            LibConfig.notificationController = notificationManager;
            sessionManager = new SessionManager();
            sessionManager.subscribe();
            // Read before registering the receiver so the first broadcast is compared with the
            // actual screen state.
            screenOn = UrlOpener.isScreenOn(app.getApplicationContext());
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            app.getApplicationContext().registerReceiver(screenReceiver, filter);


            // Alarm components hand their work to this executor, which defers it until the model
            // has loaded; a call can therefore trigger the model load itself.
            TaskExecutor taskExecutor = new TaskExecutor() {
                @Override
                public void execute(Runnable task) {
                    startModelLoad(() -> task.run());
                }
            };
            YoAlarmInitReceiver.taskExecutor = taskExecutor;
            AlarmStateManager.taskExecutor = taskExecutor;
            AlarmService.taskExecutor = taskExecutor;


            AlarmService.debug = DevFlags.isDebug;
            AlarmStateManager.debug = DevFlags.isDebug;
            // Alarm state events reach analytics through logEvent as an action and label pair
            // under their category.
            AlarmStateManager.eventLogger = YoHost::logEvent;

            ClockActivities.setMainActivity(MainActivity.class);
            ClockProvider.setAuthority("yo.app.deskclock.provider");

            if (tracingEnabled) Debug.stopMethodTracing();

            // A non-null name is stored globally; completeModelLoad and onStartupFinished check it
            // later and stop quietly instead of failing.
            String failedResource = findFailedResource();
            if (failedResource != null) {
                Logger.log("Host", "init: failedToLoadResources!");
                AppContext.failedResourceName = failedResource;
            }

            // Picasso allows only one singleton, set before any use; setting it a second time
            // throws.
            Picasso picasso = new Picasso.Builder(app).build();
            Picasso.setSingletonInstance(picasso);

            Logger.log("Host.init(), ms=" + (System.currentTimeMillis() - startTime));
        }

        // Outside the startupError check, so ad units are configured even when the main setup was
        // skipped.
        if (YoModel.isFree()) {
            GdprController gdpr = AdConfig.gdprProvider.getController();
            YoAdvertisingModel ad = YoModel.ad;
            ad.gdprController = gdpr;

            // Starts from the non-Huawei id; a Huawei store then overrides it whether or not
            // isTest is set. With the store BETA and isTest false, the non-Huawei production id is
            // kept.
            String rewardedTestUnit = "ca-app-pub-3940256099942544/5224354917";
            String rewardedUnit = "ADMOB_REWARDED_UNIT_ID";
            if (DevFlags.isTest) {
                rewardedUnit = rewardedTestUnit;
            }
            if (YoModel.store == Store.HUAWEI) {
                rewardedUnit = DevFlags.isTest ? "testx9dtjwj8hp" : "HUAWEI_REWARDED_SLOT_ID";
            }
            ad.rewardedVideoOwner = new RewardedVideoOwner(rewardedUnit, gdpr);

            // The interstitial and native splash units follow the same rule as the rewarded one,
            // but with no non-Huawei test id.
            String interstitialUnit = "ADMOB_INTERSTITIAL_UNIT_ID";
            if (YoModel.store == Store.HUAWEI) {
                interstitialUnit = DevFlags.isTest ? "testb4znbuh3n2" : "HUAWEI_INTERSTITIAL_SLOT_ID";
            }
            ad.interstitialOwner = new InterstitialOwner(interstitialUnit, gdpr);

            String nativeSplashUnit = "ADMOB_NATIVE_SPLASH_UNIT_ID";
            if (YoModel.store == Store.HUAWEI) {
                nativeSplashUnit = DevFlags.isTest ? "testy63txaom86" : "HUAWEI_NATIVE_SPLASH_SLOT_ID";
            }

            ad.nativeSplashOwner = new NativeSplashOwner(nativeSplashUnit, gdpr);
            // adManager exists only when the constructor's main block ran for a free edition, so
            // the billing model is set only in that case.
            if (adManager != null) {
                YoModel.INSTANCE.getLicenseManager().billingModel = BillingModelFactory.INSTANCE.create();
            }
        }
    }

    /**
     * Used whenever DebugOptions supplies no override; the choice depends only on the store.
     */
    public static String getDefaultLocationServiceId() {
        return YoModel.store.equals(Store.HUAWEI) ? "huawei_fused" : "google_fused";
    }

    private void initDebugTools() {
    }

    /**
     * Applied only when DevFlags.isDebug is true, before the debug-dependent setup that follows
     * it.
     */
    private void configureDebugFlags() {
        DevFlags.strictMode = false;
        Logger.reportEnabled = false;
        Logger.uploadEnabled = false;
        RemoteConfigSettings.verbose = false;
        Logger.debugEnabled = true;
    }

    /**
     * Persists the current settings first, then marks options invalid, so the saved state reflects
     * the latest settings.
     */
    private void invalidateOptions() {
        SettingsStore.save(SettingsStore.getCurrent());
        YoModel.options.invalidate();
    }

    /**
     * The store is assigned twice and the later assignment wins, leaving BETA. The landscape
     * loader callback returns null where Kotlin expects Unit.
     */
    private void configureEditionAndStore() {
        YoModel.edition = Edition.UNLIMITED;
        Version.RELEASE = true;
        YoModel.store = Store.PLAY_STORE;
        YoModel.store = Store.BETA;
        YoModel.landscapeRepo.loadNativeLandscapeInfos = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                NativeLandscapeInfoLoader.Companion.load();
                return null;
            }
        };
    }

    /**
     * Each call builds a new host and overwrites instance; the constructor does all the work.
     */
    public static void start(YoApplication application) {
        new YoHost(application);
    }

    /**
     * Throws if start has not run.
     */
    public static YoHost getInstance() {
        if (instance == null) throw new IllegalStateException("ourInstance is null");
        return instance;
    }

    public boolean isModelFinished() {
        return loadTask != null && loadTask.isFinished();
    }

    public interface OrientationListener {
        void onPortraitChanged(boolean isPortrait);
    }

    /**
     * Lets callers test for a host without the IllegalStateException that getInstance throws.
     */
    public static boolean isCreated() {
        return instance != null;
    }

    public TrackingManager getTrackingManager() {
        return trackingManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public Context getContext() {
        return app;
    }

    public WeatherDownloadScheduler getDownloadScheduler() {
        return downloadScheduler;
    }

    /**
     * An ON broadcast re-checks the real screen state and emits only on a change. An OFF broadcast
     * trusts the action and emits only if the screen was on. Example: ON while screenOn is already
     * true returns without emitting.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                boolean _screenOn = UrlOpener.isScreenOn(getContext());
                if (screenOn == _screenOn) return;
                screenOn = _screenOn;
                if (screenOn) {
                    screenOnSignal.emit();
                } else {
                    screenOffSignal.emit();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (screenOn) {
                    screenOn = false;
                    screenOffSignal.emit();
                }
            }
        }
    };

    public DisplayHelper getDisplayHelper() {
        return displayHelper;
    }

    public SettingsFlags getModel() {
        return model;
    }

    public NotificationController getNotificationManager() {
        return notificationManager;
    }

    public AlertsManager getAlertsManager() {
        return alertsManager;
    }

    public RemoteConfigSettings getRemoteConfigSettings() {
        return remoteConfigSettings;
    }

    public ForecastNotifier getForecastNotifier() {
        return forecastNotifier;
    }

    public long getLastStopTime() {
        return lastStopTime;
    }

    /**
     * Created on first access, so callers before model load and during completeModelLoad share one
     * registry.
     */
    public WidgetRegistry getWidgetRegistry() {
        if (widgetRegistry == null) {
            widgetRegistry = new WidgetRegistry(app);
        }
        return widgetRegistry;
    }

    public FeedManager getFeedManager() {
        return feedManager;
    }

    /**
     * Throws on a second assignment, so the model can be set only once per host.
     */
    public void setModel(SettingsFlags model) {
        Logger.log("Host.init(), model=" + model);
        if (this.model != null) {
            throw new IllegalStateException("myModel is already assigned");
        } else {
            this.model = model;
            Logger.log("Host.init(), myModel=" + this.model + ", this=" + this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Runs the task on the main thread once the model has loaded, starting the load if needed. */
    public void runWhenReady(Runnable task) {
        mainThreadRunner.runWhenReady(task);
    }

    public boolean hasPendingRequests() {
        return pendingRequests != 0;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Assumes displayHelper exists, which holds only when the constructor's main block ran.
     */
    public void onConfigurationChanged(Configuration configuration) {
        Logger.log("Host", "onConfigurationChanged");
        displayHelper.onConfigurationChanged(configuration);

        // Listeners receive a boolean, so every non-portrait orientation, including undefined, is
        // reported as false.
        int newPortrait = configuration.orientation;
        if (newPortrait != orientation) {
            orientation = newPortrait;
            for (OrientationListener listener : orientationListeners) {
                listener.onPortraitChanged(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }

        // The old night flag comes from the stored uiMode, not the previous configuration.
        // Example: stored night-no and new config night-yes logs true, stores the new mode,
        // refreshes widgets and emits configSignal.
        boolean oldNightMode = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (oldNightMode != NightMode.isNight(configuration)) {
            Logger.logFormat("Host", "nightModeChanged: %b", !oldNightMode);
            uiMode = configuration.uiMode;
            getWidgetRegistry().onNightModeChanged();
            configSignal.emit();
        }
    }

    /**
     * Must run on the thread ThreadGuard expects. The first call creates and starts the task with
     * onModelLoaded as its finish callback; later calls reuse it.
     */
    public YoModelLoadTask startModelLoad(Runnable doneCallback) {
        ThreadGuard.assertThread();
        if (loadTask == null) {
            loadTask = new YoModelLoadTask();
            loadTask.onFinishCallback = this::onModelLoaded;
            loadTask.start();
        }

        // A finished load runs the callback synchronously before returning, so callers cannot
        // assume the callback is deferred.
        if (loadTask.isFinished()) {
            if (doneCallback != null) {
                doneCallback.run();
            }
            return loadTask;
        }

        if (doneCallback != null) {
            // addOnce lets each waiting callback fire a single time when the load completes.
            loadTask.onFinishSignal.addOnce((event) -> runTask(doneCallback, event));
        }
        if (!loadTask.isStarted()) {
            loadTask.start();
        }

        return loadTask;
    }

    /**
     * Posting defers the check until after the current main-thread work; workGroup is created in
     * completeModelLoad, so this is meant for after the model has loaded.
     */
    public void whenWorkFinished(Function0<Unit> callback) {
        AppContext.get().getMainThread().post(() -> checkWorkFinished(callback));
    }

    /**
     * Records the stop time only when the flag is true; the count decrement always happens.
     * Example: count 1 falls to 0 and idleSignal fires.
     */
    public void onSessionEnd(boolean sessionStart) {
        if (sessionStart) lastStopTime = TimeUtils.now();
        if (--pendingRequests == 0) idleSignal.dispatch(null);
    }

    /**
     * Only the transition from 0 to 1 dispatches; further starts just raise the count.
     */
    public void onSessionStart() {
        if (++pendingRequests == 1) idleSignal.dispatch(null);
    }

    public void onResume() {
        if (!paused) {
            return;
        }

        paused = false;
    }

    public void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    public void onPause() {
        if (paused) {
            return;
        }

        paused = true;
    }

    private static String getClientId() {
        return GeneralSettings.getClientId();
    }

    /**
     * A failure is logged except on test devices; success only logs the token.
     */
    private static void onFirebaseTokenResult(Task task) {
        if (!task.isSuccessful()) {
            if (!UrlOpener.isTestDevice()) {
                Logger.logError("Firebase.getInstanceId failed", task.getException());
            }
            return;
        }
        String token = (String) task.getResult();
        Logger.log("Firebase token: " + token);
    }

    /**
     * The event name becomes the action entry and params the label entry of the analytics map.
     */
    private static void logEvent(String category, String event, String params) {
        Map<String, String> p = new HashMap<>();
        p.put("action", event);
        p.put("label", params);
        Analytics.logEvent(category, p);
    }

    private final EventListener<Event>
            emptyListener = event -> YoHost.ignoreEvent(event);

    private void onSettingsEvent(Object event) {
        updateWeatherSettings();
    }

    public ActivityLifecycleTracker getActivityCallbacks() {
        return activityCallbacks;
    }

    /**
     * Runs on every options change. Below API 31 it refreshes the notification first, then
     * resolves the service id, preferring the debug override. Example: the override cleared to
     * null falls back to the store default, which differs from the old id, so a new service is
     * installed.
     */
    private final EventListener
            locationServiceListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            if (Build.VERSION.SDK_INT < 31) {
                notificationManager.update();
            }
            String id = DebugOptions.INSTANCE.getLocationServiceId();
            if (id == null) id = getDefaultLocationServiceId();
            if (!StringUtils.areEqual(locationServiceId, id)) {
                locationServiceId = id;
                GeoLocationMonitor monitor = YoHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
                monitor.setLocationService(factory.createLocationService(app, locationServiceId));
            }
        }
    };

    private final EventListener<Event>
            cacheSaveListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Weather cache saves join workGroup the same way as options saves, but trigger no
            // purge.
            rs.lib.mp.task.Task task = ((TaskEvent) e).getTask();
            workGroup.add(task);
        }
    };

    /**
     * Skips starting notifications and download scheduling when a resource failed to load,
     * matching completeModelLoad's early return.
     */
    private Unit onStartupFinished() {
        if (AppContext.failedResourceName != null) {
            return null;
        }
        notificationManager.start();
        downloadScheduler.subscribe();
        return null;
    }

    private final EventListener
            settingsListener = (e) -> {
        onSettingsEvent(e);
    };

    private void onModelLoaded(TaskEvent event) {
        completeModelLoad(event.getTask());
    }

    private static void runTask(Runnable op, Event event) {
        op.run();
    }

    private static void notifyWorkFinished(Function0<Unit> op, Event e) {
        Logger.log("myWorkWatcher.onFinishSignal()");
        AppContext.get().getMainThread().post(op);
    }

    /**
     * Both paths post op to the main thread, so it never runs inline even when the work is already
     * finished.
     */
    private Unit checkWorkFinished(Function0<Unit> op) {
        Logger.log("myWorkWatcher.isFinished()=" + workGroup.isFinished());
        if (workGroup.isFinished()) {
            AppContext.get().getMainThread().post(op);
            return null;
        }
        workGroup.onFinishSignal.addOnce((event) -> notifyWorkFinished(op, event));
        return null;
    }

    /**
     * A load error throws unless a resource failure is already recorded; then it returns quietly
     * and ready stays false.
     */
    private void completeModelLoad(rs.lib.mp.task.Task loadedTask) {
        YoModelLoadTask task = (YoModelLoadTask) loadedTask;
        if (task.getError() != null) {
            if (AppContext.failedResourceName == null) {
                throw new IllegalStateException(task.getError().toString());
            }
            return;
        }
        Logger.log("Host.onLoad(), launchCount=" + GeneralSettings.getActivitySessionCount() + ", this=" + this);
        ThreadGuard.assertThread();
        if (this.model == null) {
            throw new IllegalStateException("myModel is null");
        } else {
            if (loadTracing) {
                Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
            }
            long time = System.currentTimeMillis();
            TimeUtils.setGmtCorrectionMinutes(GeneralOptions.INSTANCE.getGmtCorrectionMinutes());
            long appVersionCode = AppVersion.Companion.getVersionCode();
            int vc = GeneralSettings.getLastVersionCode();
            // Example: stored 640, app 650 stores 650 and notifies remote config; stored -1 on a
            // first run stores the code without notifying. An app code of -1 leaves the stored
            // value alone.
            if (appVersionCode != -1 && appVersionCode != vc) {
                GeneralSettings.setLastVersionCode((int) appVersionCode);
                if (vc != -1) {
                    RemoteConfigSettings.onVersionChanged();
                }
            }
            // Counts every successful model load as one launch.
            GeneralSettings.setLaunchCount(GeneralSettings.getLaunchCount() + 1);

            // Must exist before the save and write listeners below are registered, since they add
            // tasks to it.
            workGroup = new CompositeTask();
            workGroup.setWatcher(true);
            LocationServer.paramsProvider = () -> getClientId();
            if (DevFlags.isDebug) DevTools.install(app);

            // The token request is asynchronous; its result is only logged.
            if (DevFlags.isDebug && YoModel.store != Store.HUAWEI) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(it -> onFirebaseTokenResult(it));
            }

            // A failure here is reported but does not stop the rest of startup.
            try {
                Analytics.setUserProperty("subscription_powered", SoundNames.format(YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()));
            } catch (Exception e) {
                ErrorReporter.report(e);
            }

            // Only devices below API 21 made by that manufacturer are treated as native-crash
            // devices; every other device keeps native code on.
            boolean isNativeCrashDevice = Build.VERSION.SDK_INT < 21
                    && "MOTOROLA".equalsIgnoreCase(Build.MANUFACTURER);
            Logger.log("isNativeCrashDevice=" + isNativeCrashDevice);
            NativeConfig.enabled = !isNativeCrashDevice;

            // Subscribing and then calling updateWeatherSettings applies the current values at
            // once instead of waiting for the first change.
            remoteConfigSettings.start();
            remoteConfigSettings.onChange.subscribe(this.settingsListener);
            updateWeatherSettings();

            if (YoModel.isFree()) {
                adManager.start();
            }

            messageLog = new MessageLog();
            messageLog.subscribe();
            YoModel.INSTANCE.getLicenseManager().start();
            WeatherManager.getCache().onSaveTaskLaunch.add(this.cacheSaveListener);
            LocationManager locationManager = this.model.getLocationManager();
            landscapePurger = new LandscapePurger();
            weatherLoadListener = new WeatherLoadListener();
            weatherLoadListener.register();

            // Registered after workGroup exists, so the save and write listeners always find a
            // group to add tasks to.
            YoModel.options.onChange.add(this.locationServiceListener);
            YoModel.options.onSaveTaskLaunch.add(this.optionsSaveListener);
            locationManager.repository.getWriteTransactionTask().onStartSignal.add(this.writeStartListener);
            // The same id resolution as locationServiceListener seeds locationServiceId, so the
            // first options change only swaps the service if the id really differs.
            locationServiceId = DebugOptions.INSTANCE.getLocationServiceId();
            if (locationServiceId == null) locationServiceId = YoHost.getDefaultLocationServiceId();
            LocationService locationService = factory.createLocationService(app, locationServiceId);
            locationManager.getGeoLocationMonitor().setLocationService(locationService);

            GeneralOptions generalOptions = GeneralOptions.INSTANCE;
            // An install code of -1 marks the first launch; the current app code is then recorded
            // unless it is also -1, options are invalidated and the first-launch event is logged.
            int versionCode = (DevFlags.installVersionCode = generalOptions.getInstallVersionCode());
            boolean firstLaunch = versionCode == -1;
            if (firstLaunch) {
                if (appVersionCode != -1) {
                    generalOptions.setInstallVersionCode((int) appVersionCode);
                    LoadShowcaseTask.ourInstallVersionCode = (int) appVersionCode;
                }
                invalidateOptions();
                Analytics.logEvent("host_first_launch", null);
            }

            // Logged as displayed only when the feature is available, enabled in settings and
            // notifications are allowed by the system.
            boolean systemAllowed = TemperatureNotification.isAvailable()
                    && TemperatureNotification.settings.isEnabled()
                    && NotificationManagerCompat.from(AppContext.get().getContext()).areNotificationsEnabled();
            Map<String, String> p = new HashMap<>();
            p.put("displayed", SoundNames.format(systemAllowed));
            Analytics.logEvent("temperature_notification", p);

            locationManager.selectLocation("#home", true);
            downloadScheduler = new WeatherDownloadScheduler();
            YoModel.start();
            this.model.start();
            if (DevFlags.isDebug) setupDebugWeather();
            feedManager = new FeedManager();
            getWidgetRegistry().start();
            WidgetUpdater widgetUpdater = new WidgetUpdater(app);
            this.widgetUpdater = widgetUpdater;
            // When background work is disabled, the widget updater stays stopped and the alert and
            // forecast workers are cancelled instead of started.
            if (!ScreenInfo.backgroundWorkDisabled) {
                widgetUpdater.start();
            }
            trackingManager = new TrackingManager();


            alertsManager = new AlertsManager(app);
            if (ScreenInfo.backgroundWorkDisabled) {
                WeatherUpdateWorker.cancel(app);
            } else {
                alertsManager.start();
            }

            forecastNotifier = new ForecastNotifier(app);
            if (ScreenInfo.backgroundWorkDisabled) {
                WorkScheduler.getInstance(app).cancelWork("temperature_change_check");
            } else {
                forecastNotifier.start();
            }

            // ready becomes true before onStartupFinished runs; posting it lets the current load
            // callbacks finish first.
            ready = true;
            AppContext.get().getMainThread().post(() -> onStartupFinished());
            if (loadTracing) {
                Debug.stopMethodTracing();
            }
        }
    }

    private WidgetUpdater widgetUpdater;

    /**
     * Requires model and remoteConfigSettings; it is first called after both are set, and later on
     * each remote config change.
     */
    private void updateWeatherSettings() {
        model.getLocationManager().setTransientWeatherRadiusMeters(remoteConfigSettings.getInt("transient_weather_radius_meters"));
        ModeState.setEnabled(remoteConfigSettings.isInternetLocked());
        WeatherManager.firstHomeProviderIsDefault = remoteConfigSettings.getBoolean("first_home_weather_provider_is_default");
    }

    /**
     * Narrowing a NaN double to float must keep NaN, so a non-NaN result means the runtime cannot
     * be relied on and startup is marked failed.
     */
    private Exception checkFloatSupport() {
        double x = Float.NaN;
        if (!Float.isNaN((float) x)) {
            return new RuntimeException("NaN test failed");
        }
        return null;
    }

    /**
     * result holds the name of the check in progress, so an exception returns that name. Example:
     * loading ic_app throws and "ic_yowindow" is returned. A raw resource id of 0 returns
     * "uiAtlas", and null means all checks passed.
     */
    private String findFailedResource() {
        String result = "settings";
        try {
            if (ContextCompat.getDrawable(app, R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings";
            }

            result = "ic_yowindow";
            if (ContextCompat.getDrawable(app, R.drawable.ic_app) == null) {
                return "ic_yowindow";
            }

            result = "weatherIcon";
            if (ContextCompat.getDrawable(app, R.drawable.weather_icons_color_large_01) == null) {
                return "weatherIcon";
            }

            result = "temperatureIcon";
            if (ContextCompat.getDrawable(app, R.drawable.t0) == null) {
                return "temperatureIcon";
            }
        } catch (Exception e) {
            return result;
        }

        if (getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName()) == 0) {
            return "uiAtlas";
        }

        return null;
    }

    /**
     * Create fake local weather for the debug purpose
     */
    private void setupDebugWeather() {
        createDebugWeather();
    }

    /**
     * Creates fake weather
     */
    private void createDebugWeather() {
        // The placeholder weather is a default-constructed MomentWeather stored on YoModel.
        MomentWeather w = new MomentWeather();
        YoModel.debugWeather = w;
    }

    /**
     * Discards the event; it lets emptyListener satisfy the listener contract.
     */
    private static void ignoreEvent(Event e) {
    }
}
