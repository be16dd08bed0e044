/*
 * Builds and positions the phone HUD that sits over the landscape view: initViews creates the
 * forecast widget, panels, inspector folder, buttons and labels, and doLayout positions them on
 * each layout pass. doLayout first stacks full-width bars top-down with a running y. It then lays
 * out the area below the inspector folder with a left cursor (leftY, for the tab bar and time
 * indicator) and a right cursor (rightY, for the label and button stack), while rightMax tracks
 * the lowest edge so hudContainer can be sized to it. The tab bar, card sheet and more button are
 * created lazily on the first pass that needs them and afterwards only shown or hidden. A YoModel
 * options listener is registered on the main thread after initViews and removed in
 * doBeforeChildrenDispose; on each change it reapplies tutorial visibility and invalidates the
 * screen.
 */
package app.screen.phone

import core.AppContext
import core.Logger
import core.DevFlags
import locale.FeatureFlags
import screen.HostScreen
import app.hud.AlarmPrompt
import app.hud.CardController
import app.hud.ForecastPanelController
import app.hud.LandscapeView
import app.hud.PrecipitationLabel
import app.hud.PullRefreshController
import app.hud.ReportWeatherButton
import app.hud.RestoreViewButton
import app.hud.TimeBarController
import app.hud.TimeIndicatorController
import app.hud.TopTabBar
import app.hud.LiveButtonController
import app.hud.WeatherInfoLayout
import landscapeui.ForecastPanelLayout
import app.settings.BaseWindow
import app.util.FeatureCheck
import app.weather.ForecastWeather
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayUtil as PixiUtil
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

class AppPhoneScreen(app: BaseWindow) : LandscapeView(app) {
    /**
     * Created on the first landscape layout pass that shows it and kept afterwards; later passes
     * only toggle its visibility, and dispose unhooks menuClickListener from it.
     */
    private var moreButton: Button? = null
    /**
     * Fires on any YoModel options change; the isDisposed check drops events that arrive after
     * teardown, because the listener is removed asynchronously on the main thread.
     */
    private val optionsChangeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (isDisposed) return

            applyTutorialVisibility()

            // Posted to threadController after the task that applyTutorialVisibility posts there,
            // rather than run inside the event handler.
            threadController.post(Runnable { invalidate() })
        }
    }

    private val menuClickListener: EventListener<Event>

    /**
     * Forwards a click to the main thread executor, and only there opens the menuController of the
     * host screen held by app.fragment.
     */
    private class AppEventListener(private val app: BaseWindow) : EventListener<Event> {
        override fun onEvent(event: Event) {
            AppContext.instance.mainThread.execute {
                (app.fragment as HostScreen).menuController.open()
            }
        }
    }

    /**
     * Captures the constructor's app so the listener can reach app.fragment when the more button
     * is clicked.
     */
    init {
        menuClickListener = AppEventListener(app)
    }

    /**
     * The tutorial counts as complete when GeneralOptions says so or when kiosk or demo is set, so
     * a demo run gets true even before the tutorial is done. The value is read on the caller's
     * thread but applied on threadController, and the isDisposed check covers a screen disposed
     * before that task runs.
     */
    private fun applyTutorialVisibility() {
        var b = GeneralOptions.isTutorialComplete()
        b = DevFlags.isKiosk || DevFlags.isDemo || b

        threadController.post(Runnable {
            if (isDisposed) return@Runnable
            hudContainer.setTutorialComplete(b)
        })
    }

    /**
     * Must run before doLayout, which reads the fields assigned here. timeBarContainer is added
     * first so that doLayout can later insert the inspector folder at its index, before the
     * forecast widget, panel, time bar and indicator in child order.
     */
    override fun initViews() {
        forecastWeather = ForecastWeather(appWindow.uiController.toolbarModel)
        forecastPanelController = ForecastPanelController(appWindow)
        timeBarController = TimeBarController(appWindow)
        timeIndicatorController = TimeIndicatorController(this)
        val momentModel = viewContext.model.momentModel
        val inspector = PhoneInspector(momentModel)
        val indicator = TemperatureIndicator(momentModel)
        inspectorFolderController = ForecastPanelLayout(this, inspector, indicator)
        infoFlowController = WeatherInfoLayout(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationLabel(this)
        restoreLandscapeViewButtonController = RestoreViewButton(this)
        reportWeatherButton = ReportWeatherButton(appWindow)
        refreshSwitchController = PullRefreshController(this)
        alarmPromptController = AlarmPrompt(this)
        timeBarContainer = Container()
        hudContainer.addChild(timeBarContainer)
        hudContainer.addChild(forecastWeather)
        hudContainer.addChild(forecastPanelController.getOrCreatePanel())
        hudContainer.addChild(timeBarController.getOrCreateTimeBar())
        hudContainer.addChild(timeIndicatorController.getOrCreateIndicator())
        // The HUD swipe state starts collapsed when UiOptions marks the HUD as not visible.
        hudContainer.swipeController.setCollapsed(UiOptions.hud.isVisible() == false)
        // Registration is deferred to the main thread, matching the removal in
        // doBeforeChildrenDispose; the isDisposed check skips it if the screen was disposed before
        // the task ran, so no listener is left on YoModel.options.
        AppContext.instance.mainThread.execute {
            if (!isDisposed) {
                applyTutorialVisibility()
                YoModel.options.onChange.add(optionsChangeListener)
            }
        }
    }

    /**
     * Skipped when views were never created, since the controllers disposed here are assigned in
     * initViews; super runs only after they are disposed.
     */
    override fun doBeforeChildrenDispose() {
        if (isViewsCreated) {
            forecastWeather.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()

            liveButtonController.dispose()
            precipitationChanceController.dispose()
            restoreLandscapeViewButtonController.dispose()
            reportWeatherButton.dispose()

            // The tab bar exists only if a layout pass showed it, and topTabBarListener is
            // attached only when the bar was interactive, hence the hasListener check before
            // removal.
            summaryController?.let {
                if (it.onSelect.hasListener(topTabBarListener)) {
                    it.onSelect.removeListener(topTabBarListener)
                }
                it.dispose()
            }
            // Removal goes through the main thread like the registration in initViews, so it may
            // run after this method returns; optionsChangeListener's isDisposed check covers
            // events in between.
            AppContext.instance.mainThread.execute { YoModel.options.onChange.remove(optionsChangeListener) }
            moreButton?.let {
                it.onClick.remove(menuClickListener)
                moreButton = null
            }
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Each pass recomputes positions from scratch. y is the running cursor for the full-width
     * bars; maxYBottom and maxY then follow the folder bottom, and rightMax the lowest HUD edge.
     * Example with dps 2, width 400, portrait, layoutMode 0 and a 100 px forecast panel: space is
     * 4, space2 is 8, the search widget takes 112 so y becomes 112, then 212 after the panel.
     */
    override fun doLayout() {
        val FEATURE_NEW_HUD = FeatureFlags.isNewHud
        val coreStage = checkNotNull(appWindow.stageHost.stage)
        val portraitMode = coreStage.isPortraitOrientation

        val window = appWindow.model

        val hudVisible = UiOptions.hud.isVisible()

        val uiManager = coreStage.uiManager
        val dps = uiManager.scale
        val width = this.width
        val height = this.height
        // Layout needs real dimensions; a NaN or zero size only logs and returns, leaving every
        // child where the previous pass put it.
        if (width.isNaN() || height.isNaN() || width == 0f || height == 0f) {
            Logger.log("AppPhoneScreen.doLayout(), width=" + width + ", height=" + height)
            return
        }
        val space = 2f * dps
        val space2 = 4f * dps
        largeGap = space2
        smallGap = space
        val t_ = backdrop
        // The backdrop is resized only while it is attached to a parent.
        if (t_.parent != null) {
            t_.setSize(width, height)
        }
        val a_ = forecastWeather

        // The search widget shows only in portrait and outside layoutMode 2; when it is hidden, y
        // starts at 0 and the forecast panel moves to the top.
        val showSearchWidget = portraitMode && layoutMode != 2
        if (a_ != null) {
            a_.setVisible(showSearchWidget)
        }
        var y: Float
        if (showSearchWidget) {
            a_.setX(0f)
            a_.setY(floor(0f))
            // The height is floored from 56 dps, e.g. dps 1.75 gives 98.
            a_.setSize(width, floor(56.0 * dps).toFloat())
            y = a_.getHeight() + 0f
        } else {
            y = 0f
        }

        // In layoutMode 2 the panel is hidden and adds nothing to y; otherwise it is validated at
        // full width before its height is read, and it gets round top corners only in portrait.
        val forecastPanelVisible = layoutMode != 2
        val forecastPanel = forecastPanelController.getOrCreatePanel()
        if (forecastPanel != null) {
            forecastPanel.setVisible(forecastPanelVisible)
        }
        if (forecastPanelVisible) {
            forecastPanelController.panel.setRoundTop(portraitMode)
            forecastPanel.setWidth(width)
            forecastPanel.validate()
            forecastPanel.setX(0f)
            forecastPanel.setY(floor(y))
            y += forecastPanel.getHeight()
        }

        val timeBarVisible = portraitMode && layoutMode != 2
        val timeBar = timeBarController.getOrCreateTimeBar()
        timeBar?.setVisible(timeBarVisible)
        if (timeBarVisible) {
            timeBar.setWidth(width)
            timeBar.validate()
            timeBar.setX(0f)
            timeBar.setY(floor(y))
            y += timeBar.getHeight()
        }

        // In layoutMode 2 this line sits at height - width, e.g. 400 for a 400 x 800 view, leaving
        // a width-tall area below it; otherwise it is the bottom of the stacked bars. The folder
        // begins space2 further down.
        var maxYBottom = if (layoutMode == 2) height - width else y
        val stageTop = maxYBottom.toInt()
        val folderY = maxYBottom + space2
        var maxY = folderY.toInt()

        val folder = inspectorFolderController.folder
        // On first use the folder is inserted at timeBarContainer's child index, which places it
        // before the widgets added after that container in initViews.
        if (folder.parent == null) {
            val indexOf = hudContainer.children.indexOf(timeBarContainer)
            PixiUtil.addOrRemoveChild(hudContainer, folder, true, indexOf)
        }
        // wasRotated is signalled only on passes where wasResized is set.
        if (wasResized) {
            folder.wasRotated()
        }
        folder.setVisible(true)
        // The folder accepts input only when the HUD is hidden or the screen is portrait, and
        // never in layoutMode 2.
        folder.setInteractive((!hudVisible || portraitMode) && layoutMode != 2)
        val inspector = folder.getFullView()
        inspector.isCrumbBarVisible = layoutMode != 2
        inspector.apply()
        // The temperature indicator is expandable only in portrait with the HUD visible and
        // layoutMode 0; it is validated before the folder.
        val showTemperatureIndicator = portraitMode && hudVisible && layoutMode == 0
        val temperatureIndicator = inspectorFolderController.temperatureIndicator
        temperatureIndicator.setExpandable(showTemperatureIndicator)
        temperatureIndicator.validate()
        folder.setWidth(width)
        folder.setStageHorizontalMargin(space.toInt())
        folder.validate()
        folder.setX(0f)
        folder.setY(folderY)
        val inspectorBottom = folder.getY() + folder.getHeight()
        // When the folder is open its bottom becomes the reference: maxY moves to space2 below it,
        // and maxYBottom, which later anchors the tutorial view, moves to its bottom.
        if (folder.isOpen) {
            maxY = (inspectorBottom + space2).toInt()
            maxYBottom = inspectorBottom
        }
        // With DevFlags.isExtendedStage the secondary stage starts lower by 150 dps in portrait or
        // 120 dps in landscape, e.g. stageTop 212 at dps 2 gives 512; otherwise it starts at
        // stageTop.
        val secondaryStageStartY = if (DevFlags.isExtendedStage) {
            val extentH = if (portraitMode) 150 else 120
            stageTop + (extentH * dps).toInt()
        } else stageTop

        hudContainer.setSecondaryStageY(secondaryStageStartY)
        var leftBottom = inspectorBottom.toInt()
        // Lowest bottom edge of the HUD content
        var rightMax = leftBottom.toFloat()
        val mode = layoutMode
        // Next free y of the right column
        var rightY = (inspectorBottom + space2).toInt()
        // The top tab bar appears whenever layoutMode is 2 or the screen is in landscape.
        val showTopTab = !(mode != 2 && portraitMode)

        // Created once and reused; its interactivity and listener are fixed at creation from the
        // layoutMode of that pass, and later passes do not change them.
        if (showTopTab && summaryController == null) {
            val newTabBar = TopTabBar(appWindow)
            newTabBar.setMinWidth(20 * dps)
            newTabBar.setHeight(32 * dps)
            newTabBar.setInteractive(layoutMode == 0)
            if (newTabBar.isInteractive) {
                newTabBar.onSelect.addListener(topTabBarListener)
            }
            hudContainer.addChild(newTabBar)
            summaryController = newTabBar
        }
        // Next free y of the left column
        var leftY = maxY.toFloat()
        val tabBar = summaryController
        if (tabBar != null) {
            tabBar.setVisible(showTopTab)
            // The font style is refreshed from the skin on each pass; the bar sits at the left
            // margin and pushes both leftY and maxY below it.
            if (showTopTab) {
                val requiredTabBar = checkNotNull(summaryController)
                val txt = requiredTabBar.txt
                val textFormat = checkNotNull(uiManager.skin)
                txt.setFontStyle(textFormat.fontStyle)
                val x = floor(space)
                tabBar.validate()
                tabBar.setX(floor(x))
                tabBar.setY(leftY)
                requiredTabBar.setBaseY(leftY)
                leftY += tabBar.getHeight() + space2
                maxY = leftY.toInt()
                tabBar.apply()
            }
        }
        val timeIndicator = timeIndicatorController.getOrCreateIndicator()
        timeIndicator.setVisible(true)
        timeIndicator.validate()
        // With the folder closed, the time indicator stacks under the tab bar and its bottom feeds
        // rightMax; with the folder open, leftY resets to y, the bottom of the stacked bars.
        if (!folder.isOpen) {
            leftBottom = (timeIndicator.getHeight() + leftY).toInt()
            val bottom = leftBottom.toFloat()
            if (bottom > rightMax) {
                rightMax = bottom
            }
        } else {
            leftY = y
        }
        val indX: Float
        // With the HUD visible and the folder open, the indicator is moved left of x = 0 by its
        // width plus 30 dps; otherwise it sits at the left margin and maxY moves below it, while
        // the new HUD flag keeps maxY from moving up.
        if (hudVisible && folder.isOpen) {
            indX = -timeIndicator.getWidth() - 30 * dps
        } else {
            maxY = if (FEATURE_NEW_HUD) {
                max(maxY, (leftBottom + space2).toInt())
            } else (leftBottom + space2).toInt()
            indX = space
        }
        timeIndicator.setX(indX.toInt().toFloat())
        timeIndicator.setY(leftY.toInt().toFloat())
        // The tutorial view is centered horizontally and anchored at maxYBottom, which is the
        // folder bottom when the folder is open and otherwise the end of the stacked bars.
        val tutorialView = tutorialController.requestView()
        if (tutorialView.parent == null) {
            hudContainer.addChild(tutorialView)
        }
        val centerX = width / 2f
        tutorialController.positionView(centerX.toInt(), maxYBottom)

        // The card sheet shows only in layoutMode 2 while the moment is not live; like the tab bar
        // it is created lazily, and it stacks under rightMax, extending it.
        val showCircles = layoutMode == 2 && !window.momentModel.moment.isLive
        if (showCircles && cardController == null) {
            val newSheet = CardController()
            hudContainer.addChild(newSheet)
            cardController = newSheet
        }
        val circlesSheet = cardController
        if (circlesSheet != null) {
            circlesSheet.setVisible(showCircles)
            if (showCircles) {
                val x = floor(space)
                val sheetY = floor(rightMax.toDouble() + space2).toFloat()
                circlesSheet.validate()
                circlesSheet.setX(floor(x))
                circlesSheet.setY(sheetY)
                rightMax = sheetY + circlesSheet.getHeight()
                circlesSheet.apply()
            }
        }
        // indicatorX stays at the left margin until the more button, when shown, sets it to that
        // button's x on the right side; with the new HUD the report button reuses it.
        var indicatorX = floor(space)

        val aerisController = liveButtonController
        val v = aerisController.view
        val aerisContainer = aerisController.button
        if (v.parent == null) {
            hudContainer.addChild(v)
        }
        v.validate()
        // The live button slides between a shown x and a hidden x. With the new HUD it is
        // right-aligned and hides 3 dps past the right edge; otherwise it sits at the left margin
        // and hides past the left edge. For width 400, dps 2, a 60 px button and the new HUD:
        // shown 336, hidden 406.
        aerisController.setShownX(if (FEATURE_NEW_HUD) (width - aerisContainer.getWidth() - space).toInt() else indicatorX.toInt())
        aerisController.setHiddenX(
            (if (FEATURE_NEW_HUD) width + 3 * dps else -aerisContainer.getWidth() - 3 * dps).toInt()
        )
        aerisController.update()
        // The live button sits at maxY and its bottom plus space2 feeds rightMax; liveY also
        // becomes hudBottom in landscape and is the lower bound for the nano monitor.
        val liveY = maxY.toFloat()
        v.setY(liveY.toInt().toFloat())
        val liveBottom = (v.getHeight() + liveY + space2).toInt().toFloat()
        if (liveBottom > rightMax) {
            rightMax = liveBottom
        }
        // The precipitation label, restore button, more button and report button each stack on
        // rightY, advancing it by their height plus space2; without the new HUD the first two are
        // right-aligned, and with it they use indicatorX.
        val precipitationChance = precipitationChanceController.view
        if (precipitationChance.isVisible()) {
            if (precipitationChance.parent == null) {
                hudContainer.addChild(precipitationChance)
            }
            precipitationChance.validate()
            precipitationChance.setX(if (FEATURE_NEW_HUD) indicatorX.toInt().toFloat() else (width - precipitationChance.getWidth() - space).toInt().toFloat())
            val top = rightY.toFloat()
            precipitationChance.setY(top)
            rightY = (top + precipitationChance.getHeight() + space2).toInt()
            val bottom = rightY.toFloat()
            if (bottom > rightMax) {
                rightMax = bottom
            }
        }
        val weatherChanceMessage = restoreLandscapeViewButtonController.button
        val showWeatherChanceMessage = restoreLandscapeViewButtonController.isActive
        if (showWeatherChanceMessage) {
            if (weatherChanceMessage.parent == null) {
                hudContainer.addChild(weatherChanceMessage)
            }
            weatherChanceMessage.validate()
            // The shown and hidden x work like the live button's: with the new HUD it hides off
            // the left edge, and otherwise its hidden x is the view width.
            restoreLandscapeViewButtonController.setShownX(if (FEATURE_NEW_HUD) indicatorX.toInt() else (width - weatherChanceMessage.getWidth() - space).toInt())
            restoreLandscapeViewButtonController.setHiddenX((if (FEATURE_NEW_HUD) -weatherChanceMessage.getWidth() else width).toInt())
            val top = rightY.toFloat()
            weatherChanceMessage.setY(top)
            rightY = (top + weatherChanceMessage.getHeight() + space2).toInt()
            val bottom = rightY.toFloat()
            if (bottom > rightMax) {
                rightMax = bottom
            }
        }
        if (!portraitMode) {
            hudBottom = liveY
        }
        // The more button exists only in landscape with layoutMode 0 and appWindow.mode() other
        // than 2; it is created once and afterwards only hidden.
        val showMoreButton = !portraitMode && appWindow.mode() != 2 && layoutMode == 0
        var button = moreButton
        if (showMoreButton) {
            if (button == null) {
                button = Button()
                val atlas = CoreStage.getThreadInstance().uiAtlas
                button.onClick.add(menuClickListener)
                hudContainer.addChild(button)
                button.setIcon(TextureBitmap(atlas.findTextureRegion("ic_more_vert_white_24dp")))
                button.setPaddingX(space2)
                button.setPaddingY(space2)
                moreButton = button
            }
            button.validate()
            val top = rightY.toFloat()
            // rightMax takes the larger of the button's top and the live button's bottom,
            // truncated, when that exceeds the current value.
            rightMax = max(max(top, liveBottom).toInt().toFloat(), rightMax)
            rightY = (button.getHeight() + top + space2).toInt()
            indicatorX = width - space - button.getWidth()
            button.setX(indicatorX.toInt().toFloat())
            button.setY(top.toInt().toFloat())
        }
        button?.setVisible(showMoreButton)
        val reportButton = reportWeatherButton
        if (reportButton.isVisible()) {
            if (reportButton.parent == null) {
                hudContainer.addChild(reportButton)
            }
            reportButton.validate()
            reportButton.setX(if (!FEATURE_NEW_HUD) width - reportButton.getWidth() - space else indicatorX)
            val top = rightY.toFloat()
            reportButton.setY(top)
            rightY = (top + reportButton.getHeight() + space2).toInt()
            val bottom = rightY.toFloat()
            if (bottom > rightMax) {
                rightMax = bottom
            }
        }
        // The notice view is placed full width at rightY but does not advance rightY; only
        // rightMax grows to cover it.
        val indications = noticeController.view
        if (indications != null && indications.isVisible()) {
            indications.setX(0f)
            indications.setY(rightY.toFloat())
            indications.setWidth(width)
            val bottom = (rightY + (indications.getHeight() + space2).toInt()).toFloat()
            if (bottom > rightMax) {
                rightMax = bottom
            }
        }
        // In portrait hudBottom is the lowest edge collected in rightMax; in landscape it was
        // already set to liveY above.
        if (portraitMode) {
            hudBottom = rightMax
        }
        // lowerY starts at lowerContentTop and moves down past the info label and then the map,
        // which sits 12 dps below the label.
        var lowerY = lowerContentTop
        val alertsLabel = infoFlowController.label
        if (alertsLabel != null) {
            if (alertsLabel.parent == null) {
                hudContainer.addChild(alertsLabel)
            }
            infoFlowController.setLabelY(lowerY)
            lowerY += infoFlowController.label.getHeight()
        }
        val map = mapController.view
        if (map != null && map.isVisible()) {
            map.setX(0f)
            map.setY(12 * dps + lowerY)
            lowerY += map.getHeight() + space2
        }
        // hudContainer is sized to the full width and to rightMax, the lowest edge collected
        // above.
        hudContainer.setSize(width, rightMax)

        // The bottom bar counts only in portrait without immersive mode, kiosk or demo; it gets a
        // 22 dps height when first attached and is pinned to the bottom of the view.
        val showLive = portraitMode && !GeneralOptions.isImmersiveMode() && !DevFlags.isKiosk && !DevFlags.isDemo
        val playButton = bottomBar
        if (playButton.parent == null) {
            playButton.setHeight(22 * dps)
            addChild(playButton)
        }
        playButton.setVisible(showLive && layoutMode == 0)
        val bottomBarHeight = if (showLive) {
            playButton.setWidth(width)
            playButton.validate()
            playButton.setX(0f)
            playButton.setY(floor(height.toDouble() - playButton.getHeight()).toFloat())
            playButton.getHeight() + 0f
        } else 0f

        // When shown, the nano monitor goes to the larger of liveY + space2 and half the view
        // height, and that y replaces lowerY for the bubble; for height 800, liveY 300 and space2
        // 8 this is max(308, 400) = 400.
        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
        val monitor = nanoMonitor
        if (nanoMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.setVisible(nanoMonitorVisible)
        if (nanoMonitorVisible) {
            monitor.validate()
            lowerY = max(liveY + space2, height / 2f)
            monitor.setY(lowerY)
        }

        // A visible bubble is attached lazily and centered horizontally. Vertically it sits a
        // quarter of the way down the free space between lowerY and the bottom bar, but never
        // above lowerY + space2. Example: height 800, bar 44, lowerY 400 and bubble 56 give (800 -
        // 44 - 400 - 56) / 4 + 400 = 475. A hidden bubble is detached from its parent.
        val bubble = bubbleController.view
        if (bubble != null) {
            if (bubble.isVisible()) {
                if (bubble.parent == null) {
                    addChild(bubble)
                }
                if (bubble.isVisible()) {
                    bubble.validate()
                    val x = (centerX - bubble.getWidth() / 2f).toInt().toFloat()
                    val centeredY = (height - bottomBarHeight - lowerY - bubble.getHeight()) * 1 / 4f + lowerY
                    val minY = lowerY + space2
                    val bubbleY = if (centeredY <= minY) minY else centeredY
                    bubble.setX(x)
                    bubble.setY(bubbleY.toInt().toFloat())
                }
            } else {
                val parent = bubble.parent
                parent?.removeChild(bubble)
            }
        }

        // watermarkHeight is fixed at 0, so the watermark's bottom sits on the top of the bottom
        // bar and the landscape bounds start at the origin.
        val watermarkHeight = 0f
        val watermarkY = watermarkHeight + height - bottomBarHeight
        // The watermark shows in portrait or when FeatureCheck.isLarge() is false, and only while
        // haveFun is enabled; start() runs only when the view is first attached.
        val showTopographyWatermark = (!FeatureCheck.isLarge() || portraitMode) && GeneralOptions.haveFun.isEnabled
        val topographyWatermark = haveFunView
        if (showTopographyWatermark && topographyWatermark.parent == null) {
            addChild(topographyWatermark)
            haveFunView.start()
        }
        topographyWatermark.setVisible(showTopographyWatermark)
        if (showTopographyWatermark) {
            topographyWatermark.validate()
            topographyWatermark.setY(watermarkY - topographyWatermark.getHeight())
        }
        // The landscape margins are fixed: 260 dps on top in portrait and 0 in landscape, with 273
        // dps at the bottom, e.g. 520 and 546 px at dps 2.
        val marginTopProp = if (portraitMode) 260 * dps else 0f
        landscapeContext.setTopMargin(marginTopProp)
        landscapeContext.setBottomMargin((273 * dps).toInt())
        layoutMode
        val landscapeParent = landscapeController.view
        val extentW = this.width - 0
        val extentH = (height - 0.0f).toInt() - 2.0f * watermarkHeight
        // The landscape covers the whole view, and only in layoutMode 0 is the bottom bar height
        // taken off its height.
        landscapeParent.setBounds(
            watermarkHeight + 0f,
            watermarkHeight + 0f,
            extentW,
            if (layoutMode == 0) extentH - bottomBarHeight else extentH
        )
        landscapeParent.apply()
        // A render is requested after the landscape is applied; the game stage, when present,
        // covers the full view.
        threadController.requestRender()
        val stage = game
        if (stage != null) {
            stage.setBounds(0f, 0f, width, height)
        }
        // When DevFlags.isDebug is set, the overlay follows the watermark's visibility and, when
        // shown, is a full-width strip 82 dps tall placed directly under the landscape view.
        val debug = DevFlags.isDebug
        if (debug) {
            val overlay = debugOverlay
            PixiUtil.addOrRemoveChild(this, overlay, showTopographyWatermark)
            if (showTopographyWatermark) {
                val transform = overlay.requestColorTransform()
                ColorUtils.setColor(transform, 0, 1f)
                overlay.applyColorTransform()
                overlay.setSize(width.toInt().toFloat(), (dps * 82f).toInt().toFloat())
                overlay.setX(0f)
                overlay.setY(landscapeParent.getY() + landscapeParent.getHeight())
            }
        }
    }
}
