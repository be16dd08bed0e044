/*
 * Links a landscape host to the app screen: attachLandscape copies the screen size into the
 * context, sets the landscape and starts playback unless paused, then subscribes on the main
 * dispatcher to parallax and option changes after applying their current values.
 * LandscapeChangeListener moves the host-event listener to each new landscape and opens it, which
 * bumps its open counter on the app thread. Pause and resume share a counter that sets the host's
 * play state. Dispose sets a flag that queued tasks check, then removes the listeners. Subclasses
 * supply the parallax view, settings refresh and alarm-clock handling.
 */
package app.photo.landscape

import app.host.YoHost
import app.render.GlStageRenderer
import core.AppContext
import core.Logger
import parallax.ParallaxSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import core.Dispatcher
import core.ErrorReporter
import yo.lib.mp.gl.landscape.core.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapeHostEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

abstract class BaseLandscapeController(
    private val host: LandscapeHost,
    private val context: LandscapeContext
) {
    private val hostListener = HostEventListener()
    private val optionsListener = OptionsChangeListener()
    private val parallaxListener = ParallaxChangeListener()
    private val landscapeListener = LandscapeChangeListener()
    private var currentLandscape: Landscape? = null
    private var started = false
    /**
     * Net count of pause() minus resume() calls, updated even before attachLandscape, so a pause
     * issued earlier keeps playback off once a landscape is attached.
     */
    private var pauseCount = 0
    /**
     * Checked by tasks already posted elsewhere, so work queued before dispose is dropped.
     */
    protected var disposed = false

    protected abstract val landscapeView: ParallaxSource?

    protected abstract fun onAlarmClockOpen()

    protected abstract fun refreshSettings()

    protected open fun onLandscapeOpened(landscapeId: String) {}

    protected open fun onBeforeLandscapeOpen() {}

    open fun attachLandscape(landscape: Landscape) {
        started = true
        // Requires the renderer to be a GlStageRenderer with a stage and screen; otherwise the
        // cast or checkNotNull throws.
        val stage = checkNotNull((context.renderer as GlStageRenderer).getStage())
        val screen = checkNotNull(stage.uiManager.getScreen())
        context.stageWidth = (screen.getWidth().toFloat())
        context.stageHeight = (screen.getHeight().toFloat())
        // Listening before the landscape is set, so the landscape change hooks up its host events and opens it
        if (!host.onLandscapeChange.has(landscapeListener)) host.onLandscapeChange.add(landscapeListener)
        host.setLandscape(landscape)
        // Playback only starts when no pause is pending
        with(host) { isPlay = pauseCount <= 0 }
        // Applies the current offset once before listening; with no landscapeView nothing is
        // subscribed.
        Dispatcher.main().post {
            landscapeView?.let {
                onParallaxChanged()
                it.getOnChange().add(parallaxListener)
            }
        }
        Dispatcher.main().post {
            onRenderSettingsChanged()
            YoModel.options.onChange.add(optionsListener)
        }
    }

    open fun dispose() {
        disposed = true
        // Listeners were only added if attachLandscape ran; removal runs on the main dispatcher,
        // where they were added.
        if (started) {
            host.onLandscapeChange.remove(landscapeListener)
            Dispatcher.main().post {
                val landscapeView = landscapeView
                if (landscapeView != null) {
                    landscapeView.getOnChange()?.let { it.remove(parallaxListener) }
                }
            }
            Dispatcher.main().post {
                val model = YoModel
                if (model.options.onChange.has(optionsListener)) {
                    model.options.onChange.remove(optionsListener)
                }
            }
        }
        if (currentLandscape != null) {
            currentLandscape!!.onHostEvent.remove(hostListener)
            currentLandscape = null
        }
    }

    /**
     * The id is read on the caller's thread; the info update runs on the app thread controller. A
     * missing info is reported with the id as key and skipped. The counter is raised before
     * onLandscapeOpened and saved by apply() after it, e.g. 4 becomes 5 and the subclass sees 5.
     */
    private fun openLandscape() {
        onBeforeLandscapeOpen()
        val landscapeId = host.getLandscape().getInfo().id
        AppContext.get().getThreadController().post {
            if (disposed) {
                return@post
            }
            val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
            if (landscapeInfo == null) {
                ErrorReporter.setKey("landscapeId", landscapeId)
                ErrorReporter.report(IllegalStateException(("landscapeInfo not found")))
                return@post
            }
            landscapeInfo.setOpenCounter((landscapeInfo.openCounter + 1))
            onLandscapeOpened(landscapeId)
            landscapeInfo.apply()
        }
    }

    /**
     * Values are read on the caller's thread; animate needs both the remote flag and the option,
     * e.g. flag true with the option off gives false.
     */
    private fun onRenderSettingsChanged() {
        val statsManager = YoHost.getInstance().getRemoteConfigSettings()
        val haveFun = GeneralOptions.haveFun.isEnabled()
        val animate = statsManager.getBoolean("photo_landscape_magic_parallax") && GeneralOptions.toAnimatePhotoLandscapes
        val parallax = statsManager.getParallaxStrength()
        refreshSettings()
        // The values are applied on the landscape host's thread
        host.getThreadController().post(object : Runnable {
            override fun run() {
                val soundHost = this@BaseLandscapeController.host.getContext()
                soundHost.setHaveFun(haveFun)
                soundHost.setAnimate(animate)
                soundHost.parallax = parallax
            }
        })
    }

    /**
     * Disabled parallax forces a zero offset even while paused; enabled parallax is only forwarded
     * while playing.
     */
    private fun onParallaxChanged() {
        val view = checkNotNull(landscapeView)
        val offset = view.getOffset()
        if (!host.getContext().isParallaxEnabled()) {
            setParallaxOffset(0.0f, 0.0f)
            return
        }
        if (!host.isPlay) {
            return
        }
        setParallaxOffset(offset.x, offset.y)
    }

    fun getContext(): LandscapeContext = context

    fun getHost(): LandscapeHost = host

    /**
     * Example: two pause() calls then one resume() leave the count at 1, so playback stays off.
     */
    fun resume() {
        pauseCount--
        if (!started) return
        host.getThreadController().checkThread()
        if (pauseCount <= 0) {
            host.isPlay = true
        }
    }

    fun pause() {
        pauseCount++
        if (!started) return
        // Tested after the increment, so an extra earlier resume (count -1) still pauses here at
        // 0.
        if (pauseCount >= 0) {
            host.isPlay = false
        }
    }

    /**
     * No change is made when the view has no parallax layers or its parallax is locked.
     */
    fun setParallaxOffset(x: Float, y: Float) {
        val view = host.getLandscape().getView()
        if (view.getParallaxLayerCount() == 0) {
            return
        }
        if (view.isParallaxLocked()) {
            return
        }
        view.setParallaxOffset(x, y)
    }

    private inner class HostEventListener : EventListener<Event> {
        /**
         * Every event is logged and triggers AppContext update; only "openAlarmClock" reaches the
         * subclass, on the main dispatcher.
         */
        override fun onEvent(value: Event?) {
            val e = value as LandscapeHostEvent
            Logger.info("onLandscapeHostEvent(), e.type=" + e.getType())
            AppContext.get().update()

            val type = e.getType()
            if (type == "openAlarmClock") {
                Dispatcher.main().post { onAlarmClockOpen() }
            }
        }
    }

    private inner class OptionsChangeListener : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (disposed) return
            onRenderSettingsChanged()
        }
    }

    private inner class ParallaxChangeListener : EventListener<Any> {
        override fun onEvent(value: Any?) {
            // The offset is recomputed on the render context's thread, not on the thread that
            // raised the change.
            host.getContext().getRenderContext().getThreadController().post { onParallaxChanged() }
        }
    }

    private inner class LandscapeChangeListener : EventListener<Event> {
        /**
         * Detaches from the previous landscape before attaching to the new one, so only one
         * landscape's host events are handled.
         */
        override fun onEvent(value: Event?) {
            currentLandscape?.onHostEvent?.remove(hostListener)
            currentLandscape = host.getLandscape()
            currentLandscape?.onHostEvent?.add(hostListener)
            openLandscape()
        }
    }
}
