package app.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import advert.NativeSplashOwner
import i9.NativeSplashHelper
import j9.AdViewHelper
import debugui.StageHost
import rs.lib.mp.event.Signal
import app.host.YoHost
import timer.DelayTimer
import time.TimeUtils
import screen.HostScreen
import app.util.IntentUtils
import app.tutorial.AdsHelper
import app.tutorial.InspectorTouchTutorial
import app.tutorial.SplashSequence
import app.tutorial.TutorialHost
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadGuard
import app.sensor.TiltSensor
import platform.Analytics
import core.Dispatcher
import core.DevFlags
import core.ErrorReporter
import core.Logger
import platform.AnalyticsCategories
import core.AppContext
import app.render.GlStageRenderer
import permission.PermissionCallback
import app.bitmap.BitmapLoader
import app.bitmap.BitmapData
import yo.app.view.ads.BannerController
import yo.app.view.ads.InterstitialController
import yo.app.view.ads.NativeInterstitialController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.weather.LocationWeather
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.landscape.ContentFlags
import kotlin.math.abs

@SuppressLint("RtlHardcoded")
abstract class BaseWindow(val context: Context, clientItem: String) : AbstractWindow(clientItem) {
    /**
     * These three are built on the first call to the matching getter, which also copies the value
     * into its Instance field. dispose reads only those fields, so a helper that was never
     * requested is never built just to be disposed.
     */
    private val adsHelperLazy = lazy { AdsHelper(this) }
    private val inspectorTutorialLazy = lazy { InspectorTouchTutorial(this) }
    private val splashSequenceLazy = lazy { SplashSequence(this) }
    /**
     * The lazy delays reading goLiveListener, which is declared further down, until the timer is
     * first used. The timer waits 60000 ms and fires once (repeat count 1).
     */
    private val currentTimerLazy = lazy {
        DelayTimer(60000L, 1).apply { onTick.add(goLiveListener) }
    }
    /**
     * Same single 60000 ms tick, but it fires resetHomeListener, which dispatches resetHomeEvent
     * and selects the "#home" location.
     */
    private val forecastTimerLazy = lazy {
        DelayTimer(60000L, 1).apply { onTick.add(resetHomeListener) }
    }
    var view: View? = null
    lateinit var container: ViewGroup
    lateinit var fragment: Fragment
        protected set
    /**
     * Set to true only by onHostLoaded, just before hostLoadedEvent is dispatched.
     */
    private var hostLoaded = false
    /**
     * Read once in doStart. showSplashAd clears it, so one pending request shows at most one
     * splash.
     */
    var splashPending: Boolean = false

    /**
     * Assigned in doStart. startContent, stopContent, updateParallax and the dispose branch all
     * touch it, so they must not run before doStart.
     */
    lateinit var accelerometerController: TiltSensor
    private var nativeSplashHelper: NativeSplashHelper? = null
    private var adViewHelper: AdViewHelper? = null
    private var bannerController: BannerController? = null
    var interstitialController: InterstitialController? = null
        private set
    private var nativeInterstitialController: NativeInterstitialController? = null
    /**
     * dispose disposes it and sets it to null.
     */
    var stageTaskHandle: StageTaskHandle? = null
    private var adsHelperInstance: AdsHelper? = null
    private var inspectorTutorialInstance: InspectorTouchTutorial? = null
    private var splashSequenceInstance: SplashSequence? = null
    /** The window's guides, from its start on. */
    private var tutorialHost: TutorialHost? = null

    // While set, automatic weather refresh is skipped until this time passes.
    private var homeResetDeadline = -1L
    /**
     * Only reloadWeather sets this, and nothing here resets it to null. So the reload loop starts
     * at most once per window.
     */
    private var weatherReloadTask: Runnable? = null
    var landscapeId: String? = null

    /**
     * requireActivity throws if the fragment is not attached, and reading an unset lateinit
     * fragment also throws.
     */
    val activity: Activity
        get() = fragment.requireActivity()

    /**
     * The cast throws if windowHost() is not a StageHost.
     */
    val stageHost: StageHost
        get() = windowHost() as StageHost

    val hostLoadedEvent: Signal<Any?> = Signal<Any?>()
    val landscapeEvent: Signal<Any?> = Signal<Any?>()
    /**
     * Dispatched only by signalReady.
     */
    private val readyEvent = Signal<Any?>()
    private val forecastTimer: DelayTimer get() = forecastTimerLazy.value
    private val currentTimer: DelayTimer get() = currentTimerLazy.value
    val resetHomeEvent: Signal<Any?> = Signal<Any?>()

    /**
     * doPreloadFinish applies this to the stage moment. A zero day or time means that field is
     * left as it is.
     */
    var momentOverride: MomentOverride = MomentOverride()

    /**
     * Both button handlers cast the lateinit fragment to HostScreen, so the fragment must be set
     * before any button is tapped.
     */
    init {
        actions().setOnLandscapeButton {
            if (isPaused()) {
                return@setOnLandscapeButton
            }
            val host = fragment as HostScreen
            // In the normal UI, a tap logs analytics, records the tap in GeneralOptions and saves
            // options before opening the organizer. The restricted or simplified UI gets only the
            // dialog.
            if (!DevFlags.restrictedUi && !DevFlags.simplifiedUi) {
                val params = HashMap<String, String>()
                params["name"] = "button_open_landscape"
                Analytics.logEvent(AnalyticsCategories.CATEGORY_ACTION, params)
                GeneralOptions.landscapeButtonTapped()
                YoModel.options.apply()
                host.landscapeOrganizer().open()
                return@setOnLandscapeButton
            }
            host.openLandscapeDialog()
        }
        // The upgrade screen always opens. The discount feature is marked seen only when the user
        // is free, a sale is pending, the id is non-null and it was not seen yet. Later opens
        // leave it unchanged.
        actions().setOnUpgradeButton {
            (fragment as HostScreen).upgradeController().open()
            val model = YoModel
            val discountSaleFeatureId = model.remoteConfig.discountSaleFeatureId
            val wasSeen = discountSaleFeatureId != null && GeneralOptions.wasFeatureSeen(discountSaleFeatureId)
            if (YoModel.isFree() && model.remoteConfig.isDiscountSalePending && !wasSeen && discountSaleFeatureId != null) {
                GeneralOptions.markFeatureSeen(discountSaleFeatureId)
            }
        }
    }

    /**
     * Once preloaded, the delta becomes |delta| pause or resume calls on the stage pause
     * controller. For example, delta -2 gives two resume() calls. Before preload only the counter
     * moves; doPreloadFinish later replays it as pause() calls.
     */
    override fun requestPause(delta: Int) {
        if (isPreloaded()) {
            val model = stageHost.stageController().pauseController()
            val n = abs(delta)
            for (i in 0 until n) {
                if (delta > 0) {
                    model.pause()
                } else {
                    model.resume()
                }
            }
        }
        // The counter changes whether or not the stage exists yet, so pauses requested during
        // preload are not lost.
        setPauseCount(pauseCount() + delta)
    }

    /**
     * Recording the instance here lets dispose release only helpers that were actually created.
     */
    fun getSplashSequence(): SplashSequence = splashSequenceLazy.value.also { splashSequenceInstance = it }

    fun getInspectorTutorial(): InspectorTouchTutorial = inspectorTutorialLazy.value.also { inspectorTutorialInstance = it }

    fun getAdsHelper(): AdsHelper = adsHelperLazy.value.also { adsHelperInstance = it }

    val momentController: MomentController
        get() = model().stageModel().momentController

    var stageEvent: Signal<Any?> = Signal<Any?>()

    fun signalReady() {
        readyEvent.dispatch(null)
    }

    /**
     * The deadline is cleared first, so an intent without the suppress flag turns automatic
     * refresh back on at once.
     */
    fun handleIntent(intent: Intent) {
        homeResetDeadline = -1L
        if (IntentUtils.suppressesWeatherReload(intent)) {
            // Suppression lasts 300000 ms. For example, at now = 1,000,000 the deadline becomes
            // 1,300,000.
            homeResetDeadline = TimeUtils.now() + 300000L
        }
    }

    /**
     * Due when no display time is stored, or when psi_display_timeout_sec seconds have passed
     * since it. With a timeout of 600 and a stamp T, it is due only once now > T + 600000.
     */
    fun isPsiDisplayDue(): Boolean {
        val host = YoHost.getInstance()
        val statsManager = host.remoteConfigSettings
        val now = TimeUtils.now()
        val psiDisplayLimitSize = statsManager.getLong("psi_display_timeout_sec")
        val psiDisplayTimestamp = AdsSettings.INSTANCE.psiDisplayTimestamp
        val intervalMs = psiDisplayLimitSize * 1000L
        return TimeUtils.isUnset(psiDisplayTimestamp) || now > (psiDisplayTimestamp + intervalMs)
    }

    /**
     * Must be called on the main thread; checkThread enforces this.
     */
    fun canStartStage(): Boolean {
        Dispatcher.main().checkThread()
        return isStarted() && windowHost().isReady()
    }

    fun startBannerAdsNow() {
        startBannerAds()
    }

    fun onHostLoaded() {
        if (AbstractWindow.debug) {
            Logger.debug("YoWindow.onHostLoaded()")
        }
        hostLoaded = true
        hostLoadedEvent.dispatch(null)
    }

    /**
     * Created on the first call and reused after that. The fragment must be a HostScreen.
     */
    fun getNativeInterstitialController(): NativeInterstitialController {
        val host = fragment as HostScreen
        var result = nativeInterstitialController
        if (result == null) {
            result = NativeInterstitialController(host)
            nativeInterstitialController = result
        }
        return result
    }

    /**
     * Start sequence. The tilt sensor must be created before updateParallax sets its fast updates,
     * and listeners added here are removed in dispose.
     */
    override fun doStart() {
        Dispatcher.main().checkThread()

        // The volume is copied from SoundOptions only in mode 2.
        if (mode() == 2) {
            sound().volume = SoundOptions.volume
        }
        updateLicenseDays()
        val licenseManager = YoModel.licenseManager
        licenseManager.onChange.add(licenseListener)
        accelerometerController = TiltSensor()
        accelerometerController.shakeSignal.addListener(shakeListener)
        accelerometerController.setEnabled(!isPaused())
        // Does nothing while a home-reset deadline from handleIntent is active.
        refreshWeatherIfNeeded()
        val task = StartupTask(this)
        setStartupTask(task)

        // Each step runs only while its flag is false and sets the flag before discarding digests,
        // so later starts skip it as long as the flag stays set.
        val options = GeneralOptions
        if (options.installVersionCode < 461) {
            if (!options.werePhotoLandscapesUpgradedForYoWindow_2_4) {
                options.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
                discardLocationDigests()
            }
        }

        if (options.installVersionCode < 535) {
            if (!options.wereRegionsUpgradedForYoWindow_2_7) {
                Logger.debug("Upgrading regions")
                options.wereRegionsUpgradedForYoWindow_2_7 = true
                discardLocationDigests()
            }
        }

        updateParallax()

        val yoOptions = YoModel.options
        yoOptions.onChange.add(optionsListener)

        // In mode 1 the interstitial controller is created and started here, unless splash ads are
        // disabled by DebugOptions.
        if (mode() == 1) {
            if (!DebugOptions.isSplashAdsDisabled()) {
                val interstitialController = getInterstitial()
                interstitialController.start()
            }
        }
        // The splash is shown only when it is pending, the window is not paused, and
        // shouldSkipSplashAd returns false.
        if (this.splashPending) {
            if (!isPaused()) {
                if (!isPaused()) {
                    if (!shouldSkipSplashAd()) {
                        showSplashAd()
                    }
                }
            }
        }
        onStarted.dispatch(null)
    }

    /**
     * Skips when splash ads are disabled, or in mode 1 when the launch carries a request. An
     * active native splash owner never skips. Otherwise it skips while inside
     * psi_buy_unlimited_timeout_sec of the last buy-unlimited stamp: with 3600 s and stamp T, it
     * skips at T + 1000 s and shows at T + 4000 s. An unset stamp shows.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled()) return true
        if (mode() == 1 && launchParams().request() != null) {
            return true
        }
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashOwner
        val hasUnlimited = owner.isActive()
        if (hasUnlimited) return false
        val psiBuyUnlimitedTimestamp = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
        val host = YoHost.getInstance()
        val statsManager = host.remoteConfigSettings
        val psiBuyUnlimitedTimeoutLimitSize = statsManager.getLong("psi_buy_unlimited_timeout_sec")
        val now = TimeUtils.now()
        val shouldStillWait = (!TimeUtils.isUnset(psiBuyUnlimitedTimestamp)) &&
                (now < (psiBuyUnlimitedTimestamp + psiBuyUnlimitedTimeoutLimitSize * 1000L))
        return shouldStillWait
    }

    /**
     * Built on first use and then reused.
     */
    fun getNativeSplashHelper(): NativeSplashHelper {
        var result = nativeSplashHelper
        if (result == null) {
            result = NativeSplashHelper(this)
            nativeSplashHelper = result
        }
        return result
    }

    private fun onSplashDismissed() {
    }

    /**
     * Built on first use and then reused.
     */
    fun getAdViewHelper(): AdViewHelper {
        var result = adViewHelper
        if (result == null) {
            result = AdViewHelper(this)
            adViewHelper = result
        }
        return result
    }

    /**
     * When the window was never created, only the base dispose runs. Otherwise the model,
     * controllers, tutorials, helpers and pixi root are released, and listeners on the global
     * YoModel signals are removed so those signals no longer reference this window.
     */
    override fun dispose() {
        if (AbstractWindow.debug) {
            Logger.debug("YoWindow.dispose(), this=" + this)
        }
        if (!isCreated()) {
            super.dispose()
            return
        }
        if (isLoaded()) model().dispose()

        stageTaskHandle?.dispose()
        stageTaskHandle = null
        bannerController?.dispose()
        bannerController = null
        interstitialController?.dispose()
        interstitialController = null
        nativeInterstitialController?.dispose()
        nativeInterstitialController = null

        // Guarded by isStarted() because the lateinit sensor is assigned only in doStart.
        if (isStarted()) {
            val controller = accelerometerController
            val onShake = controller.shakeSignal
            onShake.removeListener(shakeListener)
            accelerometerController.setEnabled(false)
        }

        tutorialHost?.dispose()
        tutorialHost = null
        inspectorTutorialInstance?.stop()
        inspectorTutorialInstance = null

        splashSequenceInstance?.dispose()
        splashSequenceInstance = null

        adsHelperInstance?.dispose()
        adsHelperInstance = null

        pixiRoot?.dispose()
        pixiRoot = null

        val yoModel = YoModel

        yoModel.licenseManager.onChange.remove(licenseListener)

        val options = yoModel.options
        // The listener is removed only if it is actually registered.
        val isListening = options.onChange.has(optionsListener)
        if (isListening) {
            yoModel.options.onChange.remove(optionsListener)
        }

        // The stage host is disposed only when the window is loaded.
        if (isLoaded()) {
            stageHost.dispose()
        }

        if (hasSound()) {
            sound().dispose()
        }
        currentTimer.onTick.remove(goLiveListener)
        currentTimer.stop()
        forecastTimer.onTick.remove(resetHomeListener)
        forecastTimer.stop()
        // Posting to the main thread runs the leak check after this dispose call has returned.
        Dispatcher.main().post(LeakCheckTask)
        super.dispose()
    }

    override fun doInit() {

    }

    /**
     * A missing UI atlas is only logged and reported. Missing landscape info throws, with the
     * landscape state in the message.
     */
    override fun doPreloadFinish() {
        val preloadTask = preloadTask() as AndroidWindowPreloadTask
        if (preloadTask.uiAtlasLoader().atlas == null) {
            "uiAtlas is null".let {
                Logger.error(it)
                ErrorReporter.report(IllegalStateException(it))
            }
        }
        val landscape = preloadTask.landscape()
        if (landscape.info == null) {
            throw IllegalStateException("landscape.info is null, landscape=$landscape, landscape.isDisposed()=${landscape.isDisposed()}, landscape.isInitialised()=${landscape.isInitialised()}")
        }
        // If the window was paused during preload, content is stopped now that the stage exists.
        if (isPaused()) {
            stopContent()
        }
        val pauseController = stageHost.stageController().pauseController()
        // Replays the pauses counted by requestPause before preload. A count of 2 gives two
        // pause() calls.
        var i = 0
        val count = pauseCount()
        while (i < count) {
            i++
            pauseController.pause()
        }
        val moment = model().stageModel().moment
        val overrideInfo = momentOverride
        val localDay: Long = overrideInfo.localDay
        val localTime: Long = overrideInfo.localTime
        // Zero means not overridden. apply() below commits whichever of the two values were set.
        if (localDay != 0L) {
            moment.setLocalDay(localDay)
        }
        if (localTime != 0L) {
            moment.setLocalTime(localTime)
        }
        moment.apply()
        onStartHook()
        // setLoading(false) runs on a later main-loop turn, and is skipped if the window is
        // disposing by then.
        Dispatcher.main().post {
            if (isDisposing()) {
                return@post
            }
            setLoading(false)
        }
    }

    /**
     * The tutorial host is created here on start. doResume, doPause and dispose all reach it
     * through the nullable field.
     */
    override fun doStarted() {
        val host = TutorialHost(this)
        tutorialHost = host
        host.start()
    }

    /**
     * Once the deadline has passed it is cleared, so the refresh in this same call can proceed.
     */
    override fun doUpdate() {
        if (homeResetDeadline != -1L && TimeUtils.now() > homeResetDeadline) {
            homeResetDeadline = -1L
        }
        if (isStarted()) {
            refreshWeatherIfNeeded()
        }
    }

    /**
     * The preload task hears about the resume even mid-preload. Content restarts only after
     * preload and never while disposing.
     */
    override fun doResume() {
        val windowPreloadTask = preloadTask()
        windowPreloadTask?.onResume()
        if (!isPreloaded() || isDisposing()) return
        startContent()
        tutorialHost?.resume()
    }

    override fun doPause() {
        val windowPreloadTask = preloadTask()
        windowPreloadTask?.onPause()
        if (!isPreloaded()) return
        if (isDisposing()) return
        stopContent()
        tutorialHost?.pause()
    }

    /**
     * The sensor, timers, GL renderer and surface view are handled on the calling thread. The
     * pause decrement and play flag run on the model thread, mirroring stopContent's
     * requestPause(1).
     */
    private fun startContent() {
        if (AbstractWindow.debug) {
            Logger.debug("YoWindow.startContent()")
        }
        accelerometerController.setEnabled(true)
        // Both timers are only stopped here; resetTimers restarts them.
        resetCurrentTimer()
        resetForecastTimer()
        val renderer = stageHost.stageController().requireStage().renderer
        (renderer as GlStageRenderer).setPaused(false)
        stageHost.surfaceView().onResume()
        thread().enqueue(object : Runnable {
            override fun run() {
                if (isDisposing()) {
                    return
                }
                requestPause(-1)
                model().setPlay(true)
            }
        })
    }

    /**
     * Play stops on the model thread first. The surface and renderer are paused afterwards on the
     * main thread, and only if the window is still paused and not disposing, so a resume in
     * between leaves rendering on.
     */
    private fun stopContent() {
        if (AbstractWindow.debug) {
            Logger.debug("YoWindow.stopContent()")
        }
        accelerometerController.setEnabled(false)
        thread().enqueue(object : Runnable {
            override fun run() {
                if (isDisposing()) {
                    return
                }
                if (AbstractWindow.debug) {
                    Logger.debug("YoWindow.stopContent(), before requestPause()")
                }
                requestPause(1)
                model().setPlay(false)
                val task = object : Runnable {
                    override fun run() {
                        if (!isDisposing() && isPaused()) {
                            stageHost.surfaceView().onPause()
                            val renderer = stageHost.stageController().requireStage().renderer
                            (renderer as GlStageRenderer).setPaused(true)
                        }
                    }
                }
                AppContext.get().mainThread().enqueue(task)
            }
        })
    }

    private fun onStartHook() {}

    /**
     * Returns while the home-reset deadline is set, so an intent can hold off both refreshes.
     */
    private fun refreshWeatherIfNeeded() {
        if (homeResetDeadline != -1L) return
        refreshCurrentWeather()
        refreshForecastWeather()
    }

    /**
     * An interval of -1 disables the refresh, and an unset download time skips it. A load happens
     * only when the elapsed time exceeds the interval. With an interval of 1,800,000, a download
     * at 0 and now 1,200,000, nothing loads; at now 2,000,000 it loads.
     */
    private fun refreshCurrentWeather() {
        val host = YoHost.getInstance()
        val statsManager = host.remoteConfigSettings
        val threshold = statsManager.getIntervalMs("current")
        if (threshold == -1L) return
        val weather = model().location().weather
        val current = weather.current
        val now = TimeUtils.now()
        val downloaded = current.downloadGmt
        if (TimeUtils.isUnset(downloaded)) return
        if (threshold >= now - downloaded) return
        current.loadWeather(false, true, false)
    }

    /**
     * Same rule as current weather, but measured from the long-term forecast download time.
     */
    private fun refreshForecastWeather() {
        val host = YoHost.getInstance()
        val statsManager = host.remoteConfigSettings
        val threshold = statsManager.getIntervalMs("forecast")
        if (threshold == -1L) return
        val weather = model().location().weather
        val forecast = weather.forecast
        val now = TimeUtils.now()
        val downloaded = forecast.downloadLongtermGmt
        if (TimeUtils.isUnset(downloaded)) return
        if (threshold >= now - downloaded) return
        forecast.loadWeather(false, true, false)
    }

    private fun resetForecastTimer() {
        forecastTimer.stop()
    }

    private fun resetCurrentTimer() {
        currentTimer.stop()
    }

    /**
     * Throws if the location has no id. Current and forecast are force-loaded, and the repeating
     * current-weather reload starts when the global switch is on and no loop exists yet.
     */
    fun reloadWeather() {
        val location = model().location()
        if (location.getId() == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=${isDisposing()}")
        }
        val weather = location.weather
        weather.current.loadWeather(true)
        weather.forecast.loadWeather(true)
        if (weatherReloadEnabled && weatherReloadTask == null) {
            val task = WeatherReloadTask(weather)
            weatherReloadTask = task
            task.run()
        }
    }

    /**
     * Each timer is reset and then started, so each fires once after 60000 ms: go live, and return
     * home.
     */
    fun resetTimers() {
        currentTimer.reset()
        currentTimer.start()
        forecastTimer.reset()
        forecastTimer.start()
    }

    /**
     * The day count update and the invalidate are each queued to the model thread, and the
     * invalidate is skipped once disposing.
     */
    private fun refreshStage() {
        updateLicenseDays()
        thread().enqueue(object : Runnable {
                    override fun run() {
                        if (isDisposing()) {
                            return
                        }
                        stageHost.stageController().invalidate()
                    }

                })
    }

    /**
     * Must be called after preload. A null id is ignored. Ids starting with "content" throw unless
     * content landscapes are enabled. The main selection happens on the calling thread, and
     * doSelectLandscape is queued to the model thread.
     */
    fun selectLandscape(landscapeId: String?, force: Boolean) {
        ThreadGuard.check()
        if (!isPreloaded()) throw IllegalStateException("still preloading")
        if (landscapeId == null) return
        if (!ContentFlags.contentLandscapesEnabled) {
            if (landscapeId.startsWith("content")) {
                throw IllegalArgumentException("content landscape is NOT supported at this level")
            }
        }
        model().location().mainSelectLandscape(landscapeId)
        thread().enqueue(object : Runnable {
            override fun run() {
                if (isDisposing()) return
                doSelectLandscape(landscapeId, force)
            }
        })
    }

    abstract fun requestPermissions(permissions: Array<String>, callback: PermissionCallback)

    abstract fun handleCommand(command: Int)

    abstract fun checkPermission(callback: PermissionCallback)

    /**
     * Each run force-loads current weather and reposts itself on the model thread 5000 ms later.
     */
    private inner class WeatherReloadTask(private val weather: LocationWeather) : Runnable {
        override fun run() {
            weather.current.loadWeather(true)
            thread().postDelayed({ run() }, 5000L)
        }
    }

    companion object {
        /**
         * Global switch, read only by reloadWeather.
         */
        var weatherReloadEnabled = false
    }

    /**
     * Fast tilt updates follow the parallax option, and restricted UI forces them off.
     * optionsListener calls this on every options change.
     */
    private fun updateParallax() {
        var enabled = GeneralOptions.parallax.isEnabled
        if (DevFlags.restrictedUi) {
            enabled = false
        }
        accelerometerController.setFastUpdates(enabled)
    }

    /**
     * The display stamp is written and the pending flag cleared before any ad is shown. With an
     * active native owner, the native dialog opens and no buy-unlimited stamp is written.
     * Otherwise the interstitial is shown and the stamp that shouldSkipSplashAd reads is written.
     */
    private fun showSplashAd() {
        AdsSettings.INSTANCE.timestampPsiDisplay()
        splashPending = false
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashOwner
        val hasUnlimited = owner.isActive()
        if (hasUnlimited) {
            val controller = getNativeInterstitialController()
            controller.openDialog(splashDoneCallback)
            return
        }
        val controller = getInterstitial()
        controller.showYoInterstitial(splashDoneCallback)
        AdsSettings.INSTANCE.timestampPsiBuyUnlimited()
    }

    /**
     * Created on first use and reused. dispose nulls it.
     */
    private fun getInterstitial(): InterstitialController {
        var result = interstitialController
        if (result == null) {
            result = InterstitialController(this)
            interstitialController = result
        }
        return result
    }

    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateParallax()
        }
    }

    private val splashDoneCallback: Runnable = Runnable {
        onSplashDismissed()
    }

    private val shakeListener = EventListener<Any?> { Logger.debug("onShake()") }

    /**
     * Ignored while disposing. Otherwise the limited day count is pushed again and the stage is
     * invalidated.
     */
    private val licenseListener: EventListener<Any?> = EventListener<Any?> {
        if (isDisposing()) return@EventListener
        refreshStage()
    }

    /**
     * The count is read on the calling thread and applied on the model thread, unless the window
     * is disposing by then.
     */
    private fun updateLicenseDays() {
        val daysCount: Int = YoModel.licenseManager.limitedDaysCount
        thread().post {
            if (isDisposing()) return@post
            model().stageModel().weatherController.setLimitedDaysCount(daysCount)
        }
    }

    /**
     * The controller is started before being stored, and dispose releases the stored one.
     */
    private fun startBannerAds() {
        val controller = BannerController(this)
        controller.start()
        bannerController = controller
    }

    /**
     * Ignored until loaded. goLive runs on the model thread.
     */
    private val goLiveListener: EventListener<Event> = EventListener<Event> {
        if (!isLoaded()) return@EventListener
        thread().enqueue(object : Runnable {
                    override fun run() {
                        model().stageModel().momentController.goLive()
                    }

                })
    }

    /**
     * Runs only in debug builds and only when the host has no pending requests. Leftover bitmap
     * loader items and pixel-buffer keys are logged and attached to the error reporter.
     */
    private object LeakCheckTask : () -> Unit {
        override fun invoke() {
            if (!DevFlags.isDebug) {
                return
            }
            val hasPendingRequests: Boolean = YoHost.getInstance().hasPendingRequests()
            if (hasPendingRequests) {
                return
            }
            if (BitmapLoader.hasItems()) {
                Logger.debug(
                    """
        BitmapManager...
        ${BitmapLoader.dumpState()}
        """.trimIndent()
                )
                ErrorReporter.setKey("items", BitmapLoader.dumpState())
                Logger.error("YoWindow.dispose() Items left in BitmapManager")
            }
            if (BitmapData.keysCount > 0L) {
                val keys = BitmapData.getKeys()
                Logger.debug(
                    """
        RsBitmap.keys...
        $keys
        """.trimIndent()
                )
                ErrorReporter.setKey("buffers", BitmapData.getKeys())
                Logger.error("YoWindow.dispose() Pixel buffers left in memory.")
            }
        }
    }

    /**
     * resetHomeEvent is dispatched even before load, but the "#home" selection happens only once
     * loaded, on the model thread.
     */
    private val resetHomeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            Logger.debug("onResetToHomeTick")
            resetHomeEvent.dispatch(null)
            if (!isLoaded()) return
            thread().enqueue(object : Runnable {
                override fun run() {
                    selectLocation("#home", false)
                }
            })
        }
    }

    /**
     * The digest of every stored location's server info is discarded, and the collection is
     * applied once at the end.
     */
    private fun discardLocationDigests() {
        Logger.debug("YoWindow.discardDigestsForAllLocations()...")
        val iterator = LocationInfoCollection.map.entries.iterator()
        while (iterator.hasNext()) {
            val serverInfo = iterator.next().value.serverInfo
            Logger.debug("digest discarded: ${serverInfo.id}, ${serverInfo.name}")
            serverInfo.discardDigest()
        }
        LocationInfoCollection.apply()
    }
}
