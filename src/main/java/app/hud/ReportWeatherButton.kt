/*
 * Shows a report-weather HUD button only when several conditions hold together. The selected
 * location id must equal "#home", the report option must allow it, neither dev flag may disable
 * it, and the app state must not be 2 or 3. On top of that, the panel mode must be 0 and no swipe
 * may be in progress. Changes to the location selection and to the options both lead to refresh,
 * which recomputes the cached flag and then applies it on the button's thread. Clicking logs an
 * event, marks the feature seen and opens the report screen.
 */
package app.hud

import platform.Analytics
import core.DevFlags
import core.Dispatcher
import app.host.YoHost
import core.AppContext
import screen.HostScreen
import app.settings.BaseWindow
import app.util.FeatureCheck
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button as GlButton
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UserWeatherOptions

class ReportWeatherButton(val app: BaseWindow) : GlButton() {
    /**
     * Cached result of computeVisibility; applyVisibility combines it with the live panel and
     * swipe state, so it must be computed before any apply.
     */
    private var visibleOnHome: Boolean = false

    val selectionListener: EventListener<rs.lib.mp.event.Event> = object : EventListener<rs.lib.mp.event.Event> {
        override fun onEvent(event: rs.lib.mp.event.Event) {
            refresh()
        }
    }

    private val optionsListener: EventListener<rs.lib.mp.event.Event> = object : EventListener<rs.lib.mp.event.Event> {
        override fun onEvent(event: rs.lib.mp.event.Event) {
            refresh()
        }
    }

    init {
        setInteractive(true)
        this.isHudStyle = true

        val stage = CoreStage.getThreadInstance()
        setIcon(stage.uiAtlas.getRegion("report_weather"))

        // Shares the landscape view's HUD read conflict with this button.
        setHudReadConflict(app.stageHost.getLandscapeView().getHudReadConflict())
    }

    /**
     * Computes on the calling thread, then applies on the button's own thread; the disposed check
     * stops a late task from touching a torn-down button.
     */
    private fun refresh() {
        computeVisibility()
        // The visibility itself is applied on the button's thread
        getThreadController().execute {
            if (this.isDisposed()) return@execute
            this.applyVisibility()
        }
    }

    /**
     * Reapplies only the live panel and swipe conditions against the cached flag, without
     * recomputing home, options or flags.
     */
    fun refreshVisibility() { applyVisibility() }

    private fun computeVisibility() {
        val isHome = YoHost.getInstance().getModel().getLocationManager().getSelectedId() == "#home"
        val noHud = app.getState() == 3 || app.getState() == 2
        visibleOnHome = !noHud && UserWeatherOptions.isReportButtonVisibleForButton() && isHome && !DevFlags.noReportWeather && !DevFlags.noUgc
    }

    private fun applyVisibility() {
        val panel = app.stageHost.getLandscapeView()
        val lcWindow = app.stageHost.getLandscapeView().getLandscapeHost()
        val swipeState = lcWindow.getSwipeController().getSwipeState()
        val swiping = swipeState == 1
        // For example, a true home flag with swipe state 1 still hides the button.
        val visible = visibleOnHome && panel.getPanelMode() == 0 && !swiping
        this.setVisible(visible)
    }

    override fun doInit() {
        val stage = checkNotNull(this.getStage())
        val uiManager = stage.uiManager
        val scale = uiManager.scale
        // With scale 2 this gives 80 on large screens and 52 otherwise; toInt truncates, so scale
        // 1.5 gives 39.
        val minComp = if (FeatureCheck.isLarge()) (scale * 40f).toInt() else (26f * scale).toInt()
        this.setMinWidth(minComp.toFloat())
        this.setMinHeight(minComp.toFloat())
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The initial refresh runs before the listeners are added, so the button starts correct
        // even if no change event follows.
        AppContext.getInstance().getThreadController().execute {
            if (this.isDisposed()) return@execute
            this.refresh()
            YoHost.getInstance().getModel().getLocationManager().onChange.add(this.selectionListener)
            YoModel.options.onChange.add(this.optionsListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Mirrors the subscriptions made in doStageAdded so that no listener outlives the stage
        // attachment.
        AppContext.getInstance().getThreadController().execute {
            YoHost.getInstance().getModel().getLocationManager().onChange.remove(this.selectionListener)
            YoModel.options.onChange.remove(this.optionsListener)
        }
    }

    override fun onClick() {
        // If the fragment is not a HostScreen, only the analytics event and the feature mark take
        // effect.
        Dispatcher.getInstance().execute {
            Analytics.logEvent("ugc_weather_button_action", null)
            GeneralOptions.markFeatureSeen("reportWeatherButton")
            val host = app.fragment as HostScreen?
            if (host != null) {
                host.showReportWeather()
            }
        }
    }
}
