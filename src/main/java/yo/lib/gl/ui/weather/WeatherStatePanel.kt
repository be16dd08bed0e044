/*
 * Shows the state of a moment model's weather as a fading panel: updating, an error, no weather,
 * expired data, or a short note with the update time after a manual load, plus station details, a
 * reload button and a change button. Listeners for connection changes, model changes and
 * weather-task launch and finish write state fields and then call update, which rebuilds the
 * label, button visibility and targetAlpha from that state. Task and connection subscriptions are
 * made and dropped on the Dispatcher thread, while the fields update reads are written inside
 * posts to the panel's thread controller, and update checks it runs on that thread. doInit must
 * run before update because update uses the lateinit buttons; doStageAdded adds the listeners and
 * doStageRemoved removes them.
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils

import app.geometry.BoxLayout
import layout.RootLayoutStyle
import locale.FeatureFlags
import network.ConnectionState
import app.state.ModeState
import app.display.TextField
import timer.DelayTimer

import rs.lib.mp.RsError
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.Button
import rs.lib.mp.gl.ui.Pressable
import rs.lib.mp.gl.ui.UiComponent
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ProxyTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.Panel

import core.DevFlags
import core.Dispatcher
import core.ErrorReporter

import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil

class WeatherStatePanel(private val myMomentModel: MomentModel) : Panel(LayoutContainer(createRootLayout())) {
    /**
     * Last connection state seen; it is read on whatever thread reports the change and only
     * written on the panel thread.
     */
    private var isConnected = false
    /**
     * True from a task launch until its finish; while true, update shows the updating text ahead
     * of every other state.
     */
    private var isWeatherTaskRunning = false
    /**
     * Set when the finished task tree held a manual request; it picks the longer notification
     * delay.
     */
    private var wasManualUpdate = false
    /**
     * Copied from ModeState each time a task finishes; while true, update does not show the
     * expired-weather message.
     */
    private var isInternetLockEnabled = false
    /**
     * Effective error from the last update call; for substituted weather it comes from the
     * original weather, and touch release uses it to choose the error action.
     */
    private var currentError: RsError? = null
    /**
     * Task whose finish and progress signals the panel listens to; only one is tracked at a time.
     */
    private var currentWeatherTask: CompositeTask? = null
    /**
     * Mirrors interactivity; when true, the details button carries the small pencil icon.
     */
    private var isEditable = false
    private lateinit var labelButton: Button
    private lateinit var changeButton: Button
    private lateinit var detailsButton: Button
    private lateinit var reloadButton: Button
    private lateinit var horizontalContainer: LayoutContainer
    private lateinit var pencilIcon: TextureBitmap
    private lateinit var smallPencilIcon: TextureBitmap
    @JvmField
    val onAction = Signal<String>()
    @JvmField
    val onErrorAction = Signal<Any?>()
    @JvmField
    var showWeatherErrorFeedback: Boolean = true
    /**
     * While this timer is active, update shows the last update time; its tick listener calls
     * update again so the message can be replaced.
     */
    private var notificationTimer = DelayTimer(NOTIFICATION_DELAY, 1)

    private val onConnectionChange = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            // Connection state is read here, then both the flag and update run on the panel
            // thread.
            val b = ConnectionState.isConnected()
            getThreadController().post {
                isConnected = b
                update()
            }
        }
    }

    private val onReloadAction = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // The load runs as a posted job on the Dispatcher thread rather than inside the click
            // handler.
            Dispatcher.get().post {
                myMomentModel.location.weather.loadWeather(true)
            }
        }
    }

    private val onMomentModelChange = object : EventListener<DataEvent> {
        override fun onEvent(event: DataEvent) {
            val delta = event.data as MomentModelDelta
            // Only a full change or a weather change can alter what the panel shows; other deltas
            // are ignored.
            if (delta.all || delta.weather) {
                update()
            }
        }
    }

    private val onWeatherTaskLaunch = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            Dispatcher.get().assertThread()
            // A task still held here means the earlier finish never cleared it; this is reported
            // and the field is then overwritten.
            if (currentWeatherTask != null) {
                ErrorReporter.report(IllegalStateException("myCurrentWeatherTask is not null"))
            }
            val task = (event as TaskEvent).getTask() as CompositeTask
            // A task that has already finished would not fire onFinishSignal again, so subscribing
            // to it would leave the running flag set.
            if (task.isFinished) {
                return
            }
            currentWeatherTask = task
            task.onProgressSignal.add(onWeatherTaskProgress)
            task.onFinishSignal.add(onWeatherTaskFinish)
            // The running flag is written on the panel thread, where update reads it.
            getThreadController().post(object : Runnable {
                override fun run() {
                    isWeatherTaskRunning = true
                    update()
                }
            })
        }
    }

    private val onWeatherTaskFinish = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // The panel must still hold the task tracked at launch; removing this listener means
            // each tracked task reaches this handler at most once.
            val task = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            task.onFinishSignal.remove(this)
            task.onProgressSignal.remove(onWeatherTaskProgress)
            currentWeatherTask = null
            // Example: a composite whose only child is a proxy to a WeatherLoadTask with
            // request.manual true gives true, so the timer starts with the 3000 delay; a tree of
            // automatic loads starts no timer.
            val manual = hasManualTask(task)
            getThreadController().post(object : Runnable {
                override fun run() {
                    wasManualUpdate = manual
                    isWeatherTaskRunning = false
                    if (manual) {
                        notificationTimer.delay = if (wasManualUpdate) MANUAL_UPDATE_NOTIFICATION_DELAY else NOTIFICATION_DELAY
                        notificationTimer.start()
                    }
                    update()
                }
            })
            isInternetLockEnabled = ModeState.isEnabled()
        }
    }

    private val onWeatherTaskProgress: EventListener<Event> =
        object: EventListener<Event> {
            override fun onEvent(event: Event) {
            }
        }

    private val tickNotification = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            update()
        }
    }

    /**
     * Every motion event is marked handled, whatever its phase.
     */
    private val handleMotion = object : EventListener<RsMotionEvent> {
        override fun onEvent(event: RsMotionEvent) {
            event.handled = true
            when {
                event.isBegin -> {
                    onTouchBegan(event)
                }
                event.isMove -> {
                    onTouchMove()
                }
                event.isEnd -> {
                    onTouchEnd(event)
                }
            }
        }
    }

    init {
        // The panel starts hidden and fully transparent; update later raises targetAlpha when
        // something needs showing.
        this.name = "weatherStatePanel"
        isVisible = false
        alpha = 0.0f
    }

    // True when any weather load inside the task tree was requested manually
    private fun hasManualTask(task: CompositeTask): Boolean {
        var hasAnyManual = false

        // Proxies are replaced by their target, nested composites are searched recursively, and
        // any other leaf is cast to WeatherLoadTask so its request flag can be read.
        task.children.forEach { child ->
            var childTask = child
            val proxy = child as? ProxyTask
            if (proxy != null) {
                childTask = proxy.target ?: throw NullPointerException("task.target is null")
            }
            val isManual = when (childTask) {
                is CompositeTask -> hasManualTask(childTask)
                else -> (childTask as WeatherLoadTask).request.manual
            }
            // Every child is visited even after a match; an empty children list gives false.
            if (isManual) {
                hasAnyManual = true
            }
        }

        return hasAnyManual
    }

    private fun onTouchBegan(event: RsMotionEvent) {
        // An event already consumed, for example by the reload button, does not start a press.
        if (!event.consumed) {
            isPressed = true
        }
    }

    private fun onTouchEnd(event: RsMotionEvent) {
        // A release counts only if the press began here, the pointer is still over the panel and
        // nothing consumed the event; a visible change button takes precedence over the error
        // action.
        if (isPressed && isHit && !event.consumed) {
            if (changeButton.isVisible) {
                onAction.dispatch(ACTION_CURRENT_SETTINGS)
            } else if (currentError != null) {
                onErrorAction.dispatch(null)
            }
        }
        // The pressed flag is cleared on every release, even when no action is dispatched.
        isPressed = false
    }

    private fun onTouchMove() {
        reflectPress()
    }

    private fun reflectPress() {
        // The pressed look needs both the press and a hit, so dragging off the panel clears it on
        // the next move.
        val pressed = isPressed && isHit
        val skin = skin
        if (skin is Pressable) {
            skin.setPressed(pressed)
        }
        // update follows because debug builds tie label visibility to isPressed.
        update()
    }

    /**
     * Clears the flag directly, without refreshing the skin or calling update as setPressed does.
     */
    fun cancelPress() {
        isPressed = false
    }

    override fun doDispose() {
        notificationTimer.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val stage: GlStage? = getStage()
        // Requires a stage with a UI manager and the core UI atlas; both checks throw when
        // missing.
        val uiManager: UiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
        val theme = uiManager.getTheme()
        val atlas = checkNotNull(CoreStage.getThreadInstance().uiAtlas)
        // The same atlas region is set up at scale 1 and scale 0.8; the 0.8 one goes on the
        // details button when the panel is editable.
        pencilIcon = atlas.getRegion("pencil")
        pencilIcon.setScaleX(1f)
        pencilIcon.setScaleY(1f)
        smallPencilIcon = atlas.getRegion("pencil")
        smallPencilIcon.setScaleX(0.8f)
        smallPencilIcon.setScaleY(0.8f)

        // The horizontal container holds the label button and the reload button; its gap is set in
        // doStageAdded.
        val style = BoxLayout()
        style.setAxis(2)
        horizontalContainer = LayoutContainer(style)
        horizontalContainer.setAutoSize(true)

        val content: UiComponent = checkNotNull(this.content)
        content.addChild(horizontalContainer)
        // The label button only shows text and is not interactive, so taps on it go to the panel's
        // own motion handler.
        val button = Button().apply {
            transparent = true
            name = "yo-transparent-button"
            setAlphaProperty("alpha")
            setColorProperty("color")
            init()
            getLabel().setText("")
            isInteractive = false
        }
        labelButton = button

        horizontalContainer.addChild(button)

        button.validate()
        val button2 = Button().apply {
            transparent = true
            setAlphaProperty("alpha")
            setColorProperty("color")
        }
        reloadButton = button2
        button2.name = "yo-transparent-button"
        button2.onClick.add(onReloadAction)
        // Sizes are multiplied by the UI scale: at scale 2 the reload button's touch area is at
        // least 88 by 88.
        val f = uiManager.getScale()
        button2.setIcon(atlas.getRegion("reload"))
        button2.pivotX = 0 * f
        button2.pivotY = 0 * f
        button2.minTouchHeight = 44 * f
        button2.minTouchWidth = 44 * f

        horizontalContainer.addChild(button2)
        val button3 = Button().apply {
            name = "yo-transparent-button"
            transparent = true
            setAlphaProperty("alpha")
            setColorProperty("color")
            init()
        }
        // The change button sits directly in content and starts hidden; update shows it only for a
        // personal station with an error or expiry message.
        button3.setMinWidth(0f)
        button3.setMinHeight(0f)
        button3.getLabel().setText(FeatureFlags.localize("Change"))
        button3.setIcon(pencilIcon)
        button3.setIconPosition(2)
        button3.isInteractive = false
        changeButton = button3

        button3.validate()
        content.addChild(button3)
        button3.isVisible = false

        val button4 = Button().apply {
            name = "yo-transparent-button"
            transparent = true
            setAlphaProperty("alpha")
            setColorProperty("color")
            init()
        }
        button4.setMinWidth(0f)
        button4.setMinHeight(0f)
        button4.getLabel().setStyle(theme.getDefaultFont())
        // Details text wraps at 300 scaled units, 600 at scale 2.
        button4.getLabel().setMaxWidth(f * 300.0f)
        button4.isInteractive = false
        button4.setIconPosition(1)
        detailsButton = button4

        button4.isVisible = false
        button4.validate()
        content.addChild(button4)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        getThreadController().checkThread()
        val stage = getStage()
        val uiManager = stage?.uiManager
        val fValue = uiManager?.getScale() ?: throw NullPointerException("stage is null")
        (horizontalContainer.getStyle() as BoxLayout).setGap(10 * fValue)
        notificationTimer.onTick.add(tickNotification)
        getOnMotion().add(handleMotion)
        myMomentModel.onChange.add(onMomentModelChange)
        myMomentModel.location.weather.getOnNewTask().add(onWeatherTaskLaunch)
        // Connection state and any task already in flight are picked up on the Dispatcher thread;
        // the disposed check skips this if the panel was disposed before the post ran.
        Dispatcher.get().post {
            if (isDisposed()) {
                return@post
            }
            isConnected = ConnectionState.isConnected()
            ConnectionState.onChange.add(onConnectionChange)
            // A task launched before the panel was added is adopted here so its finish is still
            // received.
            currentWeatherTask = myMomentModel.location.weather.getWeatherTask()
            val task = currentWeatherTask
            task?.onFinishSignal?.add(onWeatherTaskFinish)
            task?.onProgressSignal?.add(onWeatherTaskProgress)
            getThreadController().post(object : Runnable {
                override fun run() {
                    update()
                }
            })
        }
        // The first update runs at once with the state already known; another follows after the
        // Dispatcher post has read the connection state.
        update()
    }

    override fun doStageRemoved() {
        // Connection and task listeners are removed on the Dispatcher thread, the same thread that
        // added them.
        Dispatcher.get().post {
            ConnectionState.onChange.remove(onConnectionChange)
            val myCurrentWeatherTask = currentWeatherTask
            myCurrentWeatherTask?.onFinishSignal?.remove(onWeatherTaskFinish)
            myCurrentWeatherTask?.onProgressSignal?.remove(onWeatherTaskProgress)
            currentWeatherTask = null
        }
        myMomentModel.onChange.remove(onMomentModelChange)
        myMomentModel.location.weather.getOnNewTask().remove(onWeatherTaskLaunch)
        notificationTimer.onTick.remove(tickNotification)
        getOnMotion().remove(handleMotion)
        super.doStageRemoved()
    }

    fun getCurrentError(): RsError? {
        return currentError
    }

    override fun isPressed(): Boolean {
        return super.isPressed()
    }

    fun setEditable(isEditable: Boolean) {
        if (this.isEditable == isEditable) {
            return
        }
        this.isEditable = isEditable
        // Interactivity follows editability; the icon is only applied once doInit has created
        // detailsButton.
        isInteractive = isEditable
        if (isInitialized) {
            detailsButton.setIcon(if (isEditable) smallPencilIcon else null)
        }
    }

    override fun setPressed(pressed: Boolean) {
        // Returning early on no change keeps reflectPress and update from running without a real
        // change.
        if (super.isPressed() == pressed) {
            return
        }
        super.setPressed(pressed)
        reflectPress()
    }

    fun update() {
        getThreadController().checkThread()
        val weather: MomentWeather = myMomentModel.weather
        val cityInfo = myMomentModel.location.resolveCityInfo()

        // For substituted weather, source, error and expiry come from the original, so a forecast
        // shown in place of failed current weather still reports that failure.
        var isCurrentWeather = weather.source == "current"
        var currentError: RsError? = weather.error
        var isCurrentExpired = weather.isExpired
        if (weather.isSubstituted) {
            val original = weather.originalWeather
            isCurrentWeather = original.source == "current"
            currentError = original.error
            isCurrentExpired = original.isExpired
        }
        // Station info is used only for current weather; the city's own station info is tried
        // before the server-provided one.
        val stationInfo: StationInfo? = when {
            isCurrentWeather -> cityInfo?.getStationInfo() ?: cityInfo?.serverInfo?.stationInfo
            else -> null
        }
        // Example: a personal station, connected, with expired weather gives true, which leads to
        // the station-out-of-order text and the change button.
        val shouldDisplayConnectChange = stationInfo?.isPws == true && isConnected && (currentError != null || isCurrentExpired)

        // The reload button shows only when no task is running, the device is connected, there is
        // an error and error feedback is on; an error with id internetAccessLocked never shows it.
        val reloadButtonEnabled = !isWeatherTaskRunning && currentError != null && isConnected
                && showWeatherErrorFeedback && currentError.getId() != "internetAccessLocked"

        reloadButton.setVisible(reloadButtonEnabled)
        horizontalContainer.invalidateAll()
        this.currentError = currentError
        val failedToUpdate = "Update error"
        // The error's description is localized when present; otherwise the fixed fallback text is
        // used.
        val failedToUpdateLocalized = if (currentError != null)  FeatureFlags.localize(currentError.getDescription() ?: failedToUpdate) else null
        val isDay = myMomentModel.moment.isDay()

        val label: TextField = checkNotNull(labelButton.getTextField())

        var labelButtonVisible = false
        var messageVisible = false
        var showExpiredWeatherOnDetails = false

        // Branches are tried in priority order: running, error, no weather, expired, recent-update
        // notice; otherwise the panel fades out, except that debug builds keep it visible while
        // pressed.
        when  {
            isWeatherTaskRunning -> {
                labelButtonVisible = true
                label.setText(FeatureFlags.localize("Updating weather") + "...")
                labelButton.setIcon(null as TextureBitmap?)
            }
            currentError != null && showWeatherErrorFeedback && currentError.getId() != "internetAccessLocked" -> {
                messageVisible = true
                labelButtonVisible = true
                label.setText(FeatureFlags.localize(failedToUpdateLocalized ?: failedToUpdate))
            }
            // With no weather while disconnected, the label says No connection instead.
            !weather.have -> {
                labelButtonVisible = true
                val noWeatherStr = FeatureFlags.localize("No weather")
                label.setText(when {
                    !isConnected -> FeatureFlags.localize("No connection")
                    else -> noWeatherStr
                })
            }
            // When the displayed weather is a substitute, the label says a forecast is shown
            // rather than that the weather expired.
            isCurrentExpired && showWeatherErrorFeedback && !isInternetLockEnabled -> {
                showExpiredWeatherOnDetails = true
                labelButtonVisible = true
                val expiredStr = FeatureFlags.localize("Weather expired")
                val expiredText = when {
                    weather.isSubstituted -> FeatureFlags.localize("Forecast displayed")
                    else -> expiredStr
                }
                label.setText(when {
                    shouldDisplayConnectChange -> FeatureFlags.localize("Station is out of order")
                    else -> expiredText
                })
            }
            notificationTimer.isActive() -> {
                labelButtonVisible = true
                label.setText(WeatherUtil.formatUpdateTime(weather, isDay))
            }
            else -> {
                if (DevFlags.isDebug) {
                    labelButtonVisible = isPressed
                }
            }
        }
        // The label button itself always stays visible; the panel as a whole shows or hides
        // through targetAlpha.
        labelButton.isVisible = true
        // The change button needs the personal-station condition and an error or expiry message
        // chosen above.
        changeButton.isVisible = shouldDisplayConnectChange && (messageVisible || showExpiredWeatherOnDetails)
        if (changeButton.isVisible) {
            stationInfo?.let {
                changeButton.setTitle(it.name)
            } ?: changeButton.setTitle(FeatureFlags.localize("Change"))
        }
        // Nothing to show and the panel is already hidden, so details and alpha are left
        // untouched.
        if (!labelButtonVisible && !isVisible()) {
            return
        }
        val detailsVisible = when {
            // False only when a task is running with no error and no connection.
            !isWeatherTaskRunning || currentError != null || isConnected -> true
            else -> false
        }
        // Layout is invalidated only when visibility actually flips.
        if (detailsButton.isVisible != detailsVisible) {
            detailsButton.isVisible = detailsVisible

            checkNotNull(content).invalidate()
            invalidate()
        }

        if (detailsVisible) {
            // This checks the displayed weather's source, not the original's used above.
            val isCurrentWeather = weather.source == "current"
            var details = ""
            // Example: simpleId ABC and name Town on a station that is not personal give the
            // localized Airport followed by ABC - Town.
            if (isCurrentWeather && stationInfo != null && stationInfo.name != null) {
                val name = stationInfo.name
                details = name ?: ""
                if (name != null) {
                    val simpleId = stationInfo.simpleId
                    if (simpleId != null && simpleId != name) {
                        details = simpleId + " - " + name
                    }
                    if (!stationInfo.isPws) {
                        details = FeatureFlags.localize("Airport") + " " + details
                    }
                }
            }
            // The observation time is taken from the original weather when the displayed one is
            // substituted.
            if (stationInfo != null && showExpiredWeatherOnDetails) {
                details += "\n" + FeatureFlags.localize("Observed")
                val updateTime = weather.updateTime.value
                details += " " + WeatherUtil.formatUpdateTimeWhen(when {
                    weather.isSubstituted -> weather.originalWeather.updateTime.value
                    else -> updateTime
                })
            }
            // Disconnected with weather present replaces all of the details with No connection.
            if (!isConnected && weather.have) {
                details = FeatureFlags.localize("No connection")
            }
            detailsButton.getLabel().setText(details)
            // The details button is hidden when the text is empty, even though detailsVisible was
            // true.
            detailsButton.isVisible = !TextUtils.isEmpty(details)
            detailsButton.invalidate()
            invalidate()
        }
        // A panel about to appear starts from alpha 0, so the move to targetAlpha begins fully
        // transparent.
        if (labelButtonVisible && !isVisible()) {
            alpha = 0.0f
        }
        targetAlpha = (if (labelButtonVisible) 1 else 0).toFloat()
        invalidate()
        labelButton.invalidate()
        horizontalContainer.invalidate()
        validate()
    }

    companion object {
        const val ACTION_CURRENT_SETTINGS = "currentSettings"
        /**
         * Notification timer delays: 3000 after a manual load, 1000 otherwise.
         */
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L
        private const val NOTIFICATION_DELAY = 1000L

        /**
         * The root layout gets a padding of 5.
         */
        private fun createRootLayout(): RootLayoutStyle {
            return RootLayoutStyle().apply {
                padding = 5
            }
        }
    }
}
