/*
 * Runs a "Restore view" HUD button that slides between hiddenX and shownX. It is active while the
 * landscape is transforming, while the hide timer runs after transforming ends, or while the
 * button is in state 2, and never when the panel mode is non-zero. updateState is the single
 * decision point; on each transition it toggles the landscapeChange subscription and animates the
 * button's X. Pressing it reapplies the root part's transform and, on the dispatcher, clears the
 * saved transform for the current orientation. dispose removes the listeners, the timer and the
 * tween.
 */
package app.hud

import app.anim.Animation
import tween.Tween
import core.Dispatcher
import locale.FeatureFlags
import core.Logger
import timer.DelayTimer
import animation.Tweens
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button as GlButton
import yo.lib.mp.gl.core.CoreStage

class RestoreViewButton(private val host: LandscapeView) {
    val button: GlButton
    /**
     * Created lazily by the first animateToX, which places the button without animating.
     */
    private var positionTween: Tween? = null
    private var active: Boolean = false
    private var shownX = 0
    private var hiddenX = 0
    /**
     * NaN never equals any target, so the first animateToX always proceeds.
     */
    private var currentX: Float = Float.NaN
    /**
     * Created on the first end of transforming while active; while it runs, it keeps the button
     * active.
     */
    private var hideTimer: DelayTimer? = null
    private val tweenListener: Animation.AnimationListener
    /**
     * Set by forceUpdate; the next actual transition shows or hides the button at once instead of
     * sliding, then clears it. If no transition happens, it stays set.
     */
    private var skipNextUpdate: Boolean = false
    val isActive: Boolean
        get() = active

    init {
        val stageContext = checkNotNull(host.getStage())
        val uiManager = stageContext.uiManager
        button = GlButton()
        // Each subscription made here is removed in dispose.
        FeatureFlags.localeChange.add(::onLocaleChange)
        host.getStageModel().getModel().transformingChange.add(::onLandscapeTransformingChange)
        button.isHudStyle = true
        button.init()

        val textFormat = checkNotNull(uiManager.getTextFormat())
        val textField = button.getTextField()
        textField.setStyle(textFormat.getStyle())
        button.setHudReadConflict(host.getHudReadConflict())

        val stage = CoreStage.getThreadInstance()
        val undoTexture = stage.uiAtlas.getRegion("undo")
        button.setIconAlign(0)
        button.setIcon(undoTexture)
        button.actionSignal.add(::onAction)

        button.stateSignal.add(::onStateChange)

        textField.setText(FeatureFlags.getString("Restore view"))
        updateState()

        // Keeps the button visible during a slide; at the end it stays visible only if still
        // active, so a slide-out ends hidden.
        tweenListener = object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                button.setVisible(active)
            }

            override fun onAnimationStart(animation: Animation) {
                button.setVisible(true)
            }

            override fun onAnimationCancel(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onAction(e: rs.lib.mp.event.Event) {
        Logger.log("action")
        val landscapeView = host.appWindow.stageHost.getLandscapeView()
        val landscapeInstance = landscapeView.getLandscape()
        val landscapeController = landscapeInstance.getRootPart()
        // Without a stored transform the click does nothing, and the timer is left running.
        val transform = landscapeController.transform ?: return
        landscapeController.applyTransform(transform, 0.001f)
        
        val stageModel = checkNotNull(landscapeInstance.getStage())
        val orientation = stageModel.orientation
        val info = checkNotNull(landscapeInstance.getInfo())
        // Clear the stored transform for the current orientation
        Dispatcher.getInstance().execute {
            val orientationInfo = info.getOrientationInfo(orientation)
            orientationInfo.transform = null
            info.invalidateAll()
            info.apply()
        }
        // Stopping the timer lets the following updateState deactivate the button unless
        // transforming is still under way or the button is pressed.
        hideTimer?.stop()
        
        updateState()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLandscapeChange(e: rs.lib.mp.event.Event?) {
        hideTimer?.stop()
        updateState()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLandscapeTransformingChange(e: Any?) {
        val isTransforming = host.getStageModel().getModel().isTransforming()
        // Keep the button active for a while after transforming ends
        if (!isTransforming && active) {
            val timer = hideTimer ?: DelayTimer(10000, 1).apply {
                onTick.add(timerListener)
                hideTimer = this
            }
            timer.start()
            timer.reset()
        }
        Logger.log("onLandscapeTransformingChange, b=${isTransforming}")
        updateState()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLocaleChange(e: rs.lib.mp.event.Event?) {
        host.getThreadController().post { updateButtonText() }
    }

    private val timerListener: EventListener<rs.lib.mp.event.Event> = object : EventListener<rs.lib.mp.event.Event> {
        override fun onEvent(event: rs.lib.mp.event.Event) {
            updateState()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onStateChange(e: rs.lib.mp.event.Event?) {
        // Only state 1 triggers a recheck here; the pressed state 2 is read inside updateState.
        if (button.getState() == 1) {
            updateState()
        }
    }

    private fun animateToX(x: Float) {
        // currentX holds the last target rather than the button's actual position, so repeated
        // calls for the same target are ignored.
        if (currentX == x) {
            return
        }
        currentX = x
        val tween = positionTween
        // On the first call the button jumps straight to x and the tween is only prepared; for
        // example, an initial hiddenX of 0 places it at 0 with no slide.
        if (tween == null) {
            val newTween = Tweens.tweenX(button)
            newTween.setDuration(500)
            positionTween = newTween
            button.setX(x)
            newTween.addListener(tweenListener)
            return
        }
        tween.setTarget(x)
        // A running tween is finished before it is restarted toward the new target.
        if (tween.isRunning()) {
            tween.finish()
        }
        tween.start()
    }

    private fun updateState() {
        val isTransforming = host.getStageModel().getModel().isTransforming()
        val isTimerActive = hideTimer?.isRunning() ?: false
        val isPressed = button.getState() == 2
        // For example, when nothing is transforming, the timer is stopped and the state is 2, the
        // button becomes active; a non-zero panel mode then overrides this to inactive.
        var shouldActivate = if (!isTransforming && !isTimerActive && !isPressed) false else true
        if (host.getPanelMode() != 0) {
            shouldActivate = false
        }
        // Listener changes and animations happen only on real transitions, not on every call.
        if (active == shouldActivate) {
            return
        }

        active = shouldActivate
        host.invalidate()
        
        val landscapeEvents = host.appWindow.stageHost.getLandscapeView().landscapeController.getEvents()
        if (shouldActivate) {
            // Landscape changes are tracked only while the button is active, and each one stops
            // the timer and rechecks the state.
            landscapeEvents.landscapeChange.add(::onLandscapeChange)
        } else {
            landscapeEvents.landscapeChange.remove(::onLandscapeChange)
        }

        if (skipNextUpdate) {
            skipNextUpdate = false
            button.setVisible(shouldActivate)
            return
        }

        if (shouldActivate) {
            // The button slides in only when it has a parent, while hiding always animates.
            if (button.parent != null) {
                animateToX(shownX.toFloat())
            }
        } else {
            animateToX(hiddenX.toFloat())
        }
    }
    
    private fun updateButtonText() {
        val textField = checkNotNull(button.findTextField())
        textField.setText(FeatureFlags.getString("Restore view"))
        button.invalidate()
    }

    fun dispose() {
        button.actionSignal.remove(::onAction)
        button.stateSignal.remove(::onStateChange)
        FeatureFlags.localeChange.remove(::onLocaleChange)
        host.getStageModel().getModel().transformingChange.remove(::onLandscapeTransformingChange)
        val landscapeEvents = host.appWindow.stageHost.getLandscapeView().landscapeController.getEvents()
        // The subscription exists only while the button is active, hence the check before removing
        // it.
        if (landscapeEvents.landscapeChange.has(::onLandscapeChange)) {
            landscapeEvents.landscapeChange.remove(::onLandscapeChange)
        }
        hideTimer?.let {
            it.onTick.remove(timerListener)
            if (it.isRunning()) {
                it.stop()
            }
            hideTimer = null
        }
        positionTween?.stop()
    }

    fun forceUpdate() {
        skipNextUpdate = true
        updateState()
    }

    /** Works out again whether the button is active, sliding it in or out on a change. */
    fun update() {
        updateState()
    }

    /**
     * A new hidden position moves the button only if it is inactive; otherwise it is used on the
     * next deactivation.
     */
    fun setHiddenX(value: Int) {
        if (hiddenX == value) return
        hiddenX = value
        if (!active) {
            animateToX(value.toFloat())
        }
    }

    /**
     * A new shown position moves the button only if it is active; otherwise it is used on the next
     * activation.
     */
    fun setShownX(value: Int) {
        if (shownX == value) return
        shownX = value
        if (active) {
            animateToX(value.toFloat())
        }
    }

    companion object
}
