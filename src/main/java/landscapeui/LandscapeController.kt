package landscapeui

import app.photo.landscape.BaseLandscapeController
import app.settings.BaseWindow
import yo.lib.mp.gl.landscape.core.LandscapeContext
import parallax.ParallaxSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchPoint
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.options.SoundOptions
import yo.host.ui.alarm.AlarmListActivity

/**
 * The landscape controller of an app window: puts the loaded landscape on the window's landscape
 * host once the shared content has loaded too (or failed), moves it with the device tilt, and opens the app's
 * alarm list when the landscape asks for it.
 */
class LandscapeController(
    private val window: BaseWindow,
    private val landscapeHost: LandscapeHost,
    private val contentTask: Task
) : BaseLandscapeController(landscapeHost, landscapeHost.getContext()) {
    private val events = Events()

    private val tiltChange = Signal<Any>()
    private val noTilt = TouchPoint()
    /**
     * The change carries no payload, and the source reads the offset itself.
     */
    private val tiltListener: (Any?) -> Unit = { tiltChange.dispatch(null) }
    /**
     * The accelerometer is joined only once the window has started.
     */
    private val startListener: (Any?) -> Unit = { window.accelerometerController.tiltSignal.add(tiltListener) }

    /** The device tilt, from the window's accelerometer once the window has started. */
    override val landscapeView: ParallaxSource? = object : ParallaxSource {
        // Before the window starts, the same untouched TouchPoint is returned.
        override fun getOffset(): TouchPoint = if (window.isStarted()) window.accelerometerController.tilt else noTilt

        override fun getOnChange(): Signal<Any> = tiltChange
    }

    init {
        // Whether the window has started now or starts later, the tilt listener is added once.
        if (window.isStarted()) startListener(null) else window.onStarted.add(startListener)
    }

    /** Shows the landscape of [task] once it and the shared content have loaded. */
    fun load(task: LandscapeLoadTask) {
        val landscape = task.landscape
        // When both have already loaded, the landscape attaches at once.
        if (landscape != null && contentTask.isFinished) {
            attachLandscape(landscape)
            return
        }
        // This runs for each task that finishes and rechecks both, along with disposal and the
        // host, so the landscape attaches at most once.
        val onLoaded = {
            val loaded = task.landscape
            if (!disposed && task.isFinished && contentTask.isFinished && loaded != null && !landscapeHost.hasLandscape()) {
                attachLandscape(loaded)
            }
        }
        // Only unfinished tasks get a listener. When both have already finished with a null
        // landscape, nothing attaches.
        if (!task.isFinished) task.onFinishSignal.add { onLoaded() }
        if (!contentTask.isFinished) contentTask.onFinishSignal.add { onLoaded() }
    }

    fun getLandscapeHost(): LandscapeHost = landscapeHost

    /** The view that shows the landscape. */
    val view: LandscapeHost
        get() = landscapeHost

    fun getLandscapeContext(): LandscapeContext = landscapeHost.getContext()

    /** The context of the HUD's widgets: the landscape's world. */
    fun getHudContext(): LandscapeContext = landscapeHost.getContext()

    fun getLandscape(): Landscape = landscapeHost.getLandscape()

    fun getEvents(): Events = events

    override fun onLandscapeOpened(landscapeId: String) {
        events.landscapeChange.dispatch(Event("landscapeChange"))
    }

    override fun onAlarmClockOpen() {
        // Once disposed, the request is ignored.
        if (disposed) return
        AlarmListActivity.start(window.activity)
    }

    /** The sound volume follows the options. */
    override fun refreshSettings() {
        landscapeHost.getContext().soundManager.volume = SoundOptions.volume
    }

    override fun dispose() {
        window.onStarted.remove(startListener)
        // The tilt listener exists only if the window started, so it is removed only then.
        if (window.isStarted()) window.accelerometerController.tiltSignal.remove(tiltListener)
        events.landscapeChange.removeAll()
        super.dispose()
    }

    /** What the controller tells: [landscapeChange] when another landscape is shown. */
    class Events {
        val landscapeChange = Signal<Event>()
    }
}
