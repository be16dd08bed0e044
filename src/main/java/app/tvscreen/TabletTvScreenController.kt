/*
 * Builds and positions the HUD for a landscape view. initViews creates the child controllers and
 * the row of icon buttons once, and it computes the margins that doLayout later reads. doLayout
 * stacks the widgets from the top with a running y: forecast panel, time bar, tab bar, time
 * indicator, buttons, live button and precipitation label. It then sizes hudContainer to the
 * lowest bottom reached. updateProgress slides the button row between the two x positions that
 * doLayout stored, so initViews must run before it because tvButtons is lateinit. Option changes
 * trigger a queued invalidate through a listener that is added in initViews and removed in
 * doBeforeChildrenDispose.
 */
package app.tvscreen

import locale.FeatureFlags
import app.host.YoHost
import app.hud.ForecastPanelController
import app.hud.LandscapeView
import app.hud.PrecipitationLabel
import app.hud.TimeBarController
import app.hud.TimeIndicatorController
import app.hud.TopTabBar
import app.hud.LiveButtonController
import app.hud.WeatherInfoLayout
import landscapeui.ForecastPanelLayout
import app.geometry.BoxLayout
import menu.MoreMenuController
import core.AppContext
import core.Logger
import device.ScreenInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button as GlButton
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil as PixiUtil
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchPoint
import rs.lib.mp.ui.LayoutContainer as ButtonPanel
import core.DevFlags
import core.ErrorReporter
import app.settings.BaseWindow
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import yo.tv.TvFragment
import kotlin.math.floor
import kotlin.math.max

class TabletTvScreenController(app: BaseWindow) : LandscapeView(app) {

  /**
   * Set in initViews to 8 * scale; gap copies it, so vertical spacing between stacked widgets
   * equals this margin.
   */
  private var margin: Float = 0f
  private var gap: Float = 0f
  /**
   * The larger of margin and 2.5% of screen width, truncated: scale 2 on a 1920-wide screen gives
   * max(16, 48) = 48.
   */
  private var sideMargin: Int = 0
  private var forecastTopOffset: Int = 0

  private lateinit var tvButtons: DisplayObjectContainer
  /**
   * doLayout writes both x positions and updateProgress interpolates between them; the start
   * position is the negative width of the row, which puts it just off the left edge.
   */
  private var tvButtonsTargetX = 0f
  private var tvButtonsStartX = 0f

  /**
   * Padding from the screen edges.
   */
  private val padding = TouchPoint(0f, 0f)

  /**
   * The menu controller is built only when the more button is first clicked.
   */
  private val moreMenu by lazy {
    MoreMenuController(app)
  }

  private val invalidateListener = object: EventListener<Event> {
    override fun onEvent(event: Event) {
      // The invalidate is queued on this view's threadController instead of running inside the
      // options event callback.
      threadController.enqueue(Runnable { invalidate() })
    }
  }

  /**
   * Unsubscribes the tab bar listener before disposing the tab bar, then disposes each child
   * controller, and removes the options listener on the main thread, the same thread that added
   * it; super runs last.
   */
  override fun doBeforeChildrenDispose() {
    val controller = summaryController
    if (controller != null) {
      controller.onSelect.unsubscribe(topTabBarListener)
      controller.dispose()
      summaryController = null
    }
    forecastPanelController.dispose()
    timeBarController.dispose()
    timeIndicatorController.dispose()
    inspectorFolderController.dispose()
    liveButtonController.dispose()
    precipitationChanceController.dispose()
    AppContext.get().mainThreadController.execute {
      YoModel.options.onChange.remove(invalidateListener)
    }
    super.doBeforeChildrenDispose()
  }

  override fun initViews() {
    val stage = requireStage()
    this.hudContainer.setSwipeEnabled(true)
    val scale = stage.uiManager.scale

    // Padding is 2.5% of the screen size on each axis, for example 48 by 27 on a 1920x1080 screen.
    this.padding.x = ScreenInfo.width() * 0.025f
    this.padding.y = ScreenInfo.height() * 0.025f

    this.margin = 8 * scale
    this.gap = this.margin
    this.sideMargin = this.margin.coerceAtLeast(this.padding.x).toInt()
    // Top offset of the forecast panel follows the same rule as sideMargin, using gap and
    // padding.y.
    this.forecastTopOffset = this.gap.coerceAtLeast(this.padding.y).toInt()

    this.timeBarController = TimeBarController(this.appWindow)
    this.timeIndicatorController = TimeIndicatorController(this)

    val model = appWindow.model.momentModel
    this.inspectorFolderController = ForecastPanelLayout(
      this,
      ClassicInspector(model).apply {
        allowClip = DevFlags.inspectorAllowClip
        setInteractive(true)
      },
      TemperatureIndicator(model)
    )

    this.infoFlowController = WeatherInfoLayout(this)
    this.liveButtonController = LiveButtonController(this)
    this.precipitationChanceController = PrecipitationLabel(this)

    this.timeBarContainer = DisplayObjectContainer()
    this.hudContainer.addChild(this.timeBarContainer)

    // The time bar is added after timeBarContainer; doLayout later inserts the inspector folder at
    // timeBarContainer's index, so the folder lands before both in the child list.
    this.hudContainer.addChild(this.timeBarController.getOrCreateTimeBar())
    this.forecastPanelController = ForecastPanelController(this.appWindow)

    this.hudContainer.addChild(forecastPanelController.getOrCreatePanel())

    forecastPanelController.panel.apply {
      setTimeBar(timeBarController.timeBar)
      isFixedWidth = true

      topMargin = (10 * scale).toInt()
      sideMargin = 0
      showSideFields = false
    }

    val buttonsLayout = BoxLayout()
    buttonsLayout.setGap(margin)
    val buttonPanel = ButtonPanel(buttonsLayout)
    this.tvButtons = buttonPanel
    this.hudContainer.addChild(buttonPanel)

    val atlas = CoreStage.getThreadInstance().uiAtlas
    // Each button takes its icon from the UI atlas, with an optional tint, and is added to the
    // box-layout panel in call order. When appWindow.mode() returns 2 the button is still added
    // and wired but hidden.
    fun makeButton(textureName: String, listener: EventListener<Event>, color: Int? = null) {
      val button = GlButton()
      button.name = "tv-button"
      button.init()
      val icon = TextureBitmap(atlas.findTextureRegion(textureName))
      if (color != null) {
        icon.setColor(color)
      }
      button.setIcon(icon)
      button.setHudReadConflict(hudReadConflict)
      buttonPanel.addChild(button)
      if (appWindow.mode() == 2) {
        button.setVisible(false)
      }
      button.onClick.add(listener)
    }

    makeButton("landscape", landscapeListener, 0xFFFFFF)
    makeButton("reload", weatherReloadListener)
    makeButton("tv-settings", settingsListener)
    // The more button exists only when the dev flag is set, so the row has either three or four
    // buttons.
    if (DevFlags.moreButtonEnabled) {
      makeButton("ic_more_vert_white_24dp", moreListener)
    }

    this.hudContainer.addChild(this.timeIndicatorController.getOrCreateIndicator())

    // The swipe state is 1 when the HUD option is hidden and 0 otherwise.
    this.hudContainer.swipeController.setState(if(!UiOptions.hud.isVisible()) 1 else 0)

    AppContext.get().mainThreadController.execute {
      YoModel.options.onChange.add(invalidateListener)
    }
  }

  /**
   * Lays out top to bottom, adding each widget's height (and gap) to y. If width or height is zero
   * it logs a warning and lays out nothing.
   */
  override fun doLayout() {
    val stage = checkNotNull(this.stage)
    val rtl = FeatureFlags.isRtl
    val scale = stage.uiManager.scale
    val hudVisible = UiOptions.hud.isVisible()
    val w = width
    val h = height
    if (w == 0f || h == 0f) {
      Logger.warn("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h)
      return
    }

    // Forecast panel at the top

    var y = forecastTopOffset.toFloat()

    val panel = forecastPanelController.getOrCreatePanel()
    panel.setVisible(true)
    panel.setRoundTop(false)

    // With scale 1.5 the panel height is floor(120) = 120 and the minimum cell width is floor(124
    // * 1.5) = 186.
    panel.setHeight(floor(80 * scale.toDouble()).toFloat())
    panel.setWidth(w - sideMargin * 2)
    panel.minCellWidth = floor((114 * scale + 10 * scale).toDouble()).toFloat()
    panel.validate()

    panel.setX(sideMargin.toFloat())
    panel.setY(floor(y.toDouble()).toFloat())

    y += panel.getHeight()

    // Timeline panel under the forecast panel

    val timeBar = timeBarController.timeBar
    timeBar.setVisible(true)
    timeBarController.timeBar.sideMargin = sideMargin + 20 * scale

    timeBar.setWidth(w - sideMargin * 2)
    timeBar.validate()

    timeBar.setX(sideMargin.toFloat())
    timeBar.setY(floor(y.toDouble()).toFloat())

    y += timeBar.getHeight()
    val timeBarBottom = y

    // The header height is the bottom edge of the time bar.
    hudContainer.setHeaderHeight(y)

    var targetVisibleYOffset = 0f

    // A hidden HUD is shifted up by the header height plus half a scale unit, floored: y = 200 at
    // scale 2 gives floor(-201) = -201. The dev flag adds another 400 * scale.
    if (!hudVisible) {
      targetVisibleYOffset = floor(-y - 0.5f * scale.toDouble()).toFloat()
      if (DevFlags.extraOffsetEnabled) {
        targetVisibleYOffset -= 400f * scale
      }
    }

    animateYOffset(targetVisibleYOffset)

    // inspector folder under the time bar
    val infoFolder = this.inspectorFolderController.folder
    // The folder is inserted only once, at timeBarContainer's current index.
    if (infoFolder.parent == null) {
      PixiUtil.addOrRemoveChild(
        hudContainer, infoFolder, true,
        hudContainer.getChildren().indexOf(this.timeBarContainer)
      )
    }
    infoFolder.setVisible(true)

    // The folder can be expanded only while the HUD is visible and the inspector option is not.
    val expandable = hudVisible && !UiOptions.Hud.inspector.isVisible()
    this.inspectorFolderController.folderView.setExpandable(expandable)

    infoFolder.setWidth(w)

    infoFolder.setStageHorizontalMargin(sideMargin)
    infoFolder.validate()
    infoFolder.setX(0f)
    infoFolder.setY(gap + y)

    // summary tab bar under the time bar
    val x = sideMargin.toFloat()
    y = floor(y.toDouble() + gap).toFloat()

    // The tab bar is created on the first layout and kept afterwards; its select listener is
    // removed in doBeforeChildrenDispose.
    if (this.summaryController == null) {
      val tabBar = TopTabBar(appWindow)
      tabBar.setHeight(53 * scale)
      tabBar.setInteractive(appWindow.mode() != 2)
      tabBar.setMinWidth((225 * scale))
      tabBar.onSelect.subscribe(topTabBarListener)
      hudContainer.addChild(tabBar)
      this.summaryController = tabBar
    }

    val summary = checkNotNull(summaryController)
    summary.setVisible(true)
    summary.validate()

    summary.setX(floor(x.toDouble()).toFloat())
    summary.setBaseY(y)

    y += (summary.getHeight() + gap)

    // time indicator under the summary view

    val indicatorX = sideMargin.toFloat()

    val indicator = this.timeIndicatorController.getOrCreateIndicator()
    indicator?.setVisible(true)
    indicator.validate()

    indicator.setX(floor(indicatorX.toDouble()).toFloat())
    indicator.setY(floor(y.toDouble()).toFloat())

    y += indicator.getHeight()

    // TV buttons under the time indicator

    tvButtonsTargetX = sideMargin.toFloat()
    (tvButtons as ButtonPanel).validate()
    // The row is validated first so its width is current. A hidden HUD places the row at the
    // off-screen start and a visible one at sideMargin; updateProgress moves it later.
    tvButtonsStartX = -PixiUtil.getWidth(tvButtons)
    val tvButtonsSourceX = if (hudVisible) tvButtonsTargetX else tvButtonsStartX
    val indicatorBottom = y
    y = floor(gap + indicatorBottom.toDouble()).toFloat()

    tvButtons.setX(floor(tvButtonsSourceX.toDouble()).toFloat())
    tvButtons.setY(floor(y.toDouble()).toFloat())

    val tvButtonsHeight = PixiUtil.getHeight(tvButtons)
    var viewBottom = y + tvButtonsHeight
    // bottomY is truncated to Int here and in the later steps, while viewBottom stays a Float.
    var bottomY = (viewBottom + gap).toInt()

    // live button under the TV buttons

    val liveButtonPanel = liveButtonController.view

    val liveButton = liveButtonController.button
    if (liveButton.parent == null) {
      hudContainer.addChild(liveButton)
    }
    liveButton.validate()

    // In RTL the live button sits against the right edge with margin, otherwise at sideMargin. Its
    // hidden x is 4 * scale beyond the matching screen edge.
    liveButtonController.setShownX(if (rtl) (width - liveButton.getWidth() - this.margin).toInt() else x.toInt())
    liveButtonController.setHiddenX((if (rtl) width + 4 * scale else -liveButtonPanel.getWidth() - 4 * scale).toInt())
    liveButtonController.update()

    liveButton.setY(bottomY.toFloat())

    bottomY += floor(liveButton.getHeight() + gap).toInt()

    val liveButtonBottom = bottomY.toFloat()
    // The live button bottom is already an absolute Y; it is compared against the TV buttons'
    // bottom and the larger of the two wins.
    if (liveButtonBottom > viewBottom) {
      viewBottom = liveButtonBottom
    }

    // precipitation chance panel under the live button
    val precipitationChancePanel = precipitationChanceController.view
    // The label is laid out only while visible. It starts at liveButtonBottom, which already
    // includes the gap after the live button.
    if (precipitationChancePanel.isVisible) {
      if (precipitationChancePanel.parent == null) {
        hudContainer.addChild(precipitationChancePanel)
      }
      precipitationChancePanel.validate()
      precipitationChancePanel.setX(floor(if (rtl) (width - precipitationChancePanel.getWidth() - this.margin).toDouble() else x.toDouble()).toFloat())
      precipitationChancePanel.setY(liveButtonBottom)
      bottomY = (liveButtonBottom + precipitationChancePanel.getHeight() + gap).toInt()
      if (bottomY.toFloat() > viewBottom) {
        viewBottom = bottomY.toFloat()
      }
    }

    // Info flow panel under the timebar panel -------------------------------

    val minYOffset = timeBarBottom + 20 * scale
    // The info flow and debug panel both start 20 * scale below the time bar, independent of the
    // stacked widgets.
    val infoFlow = this.infoFlowController.view
    if (infoFlow != null) {
      if (infoFlow.parent == null) {
        hudContainer.addChild(infoFlow)
      }
      this.infoFlowController.setTopY(minYOffset)
    }

    // Debug panel

    val debugPanel = this.debugPanelController.panel
    if (debugPanel != null && debugPanel.isVisible()) {
      debugPanel.setX(0f)
      debugPanel.setY(minYOffset)
      debugPanel.getHeight()
    }

    // The container height is the lowest bottom among the button row, the live button and, when
    // shown, the precipitation label.
    hudContainer.setSize(w, viewBottom)

    val nanoMonitor = DebugOptions.isNanoMonitorVisible()
    val nanoMonitorView = this.nanoMonitor
    if (nanoMonitor && nanoMonitorView.parent == null) {
      this.addChild(nanoMonitorView)
    }
    nanoMonitorView.setVisible(nanoMonitor)
    if (nanoMonitor) {
      nanoMonitorView.validate()
      // The monitor sits a gap below bottomY, but never above half the view height.
      nanoMonitorView.setY(max(bottomY + gap, height / 2))
    }

    // event box at the bottom
    val eventBox = eventBox
    // The event box is added and started only once, then pinned padding.y above the bottom at
    // sideMargin.
    if (eventBox.parent == null) {
      addChild(eventBox)
      eventBox.start()
    }
    eventBox.setVisible(true)
    eventBox.validate()
    eventBox.setX(x)
    eventBox.setY(0 + height - 0f - eventBox.getHeight() - padding.y)

    landscapeController.view.let { view ->
      view.getContext().setTopMargin(100 * scale)
      // The landscape spans the full width and the height minus one, truncated to a whole number.
      view.setBounds(
        0f,
        0f,
        w,
        (height - 1).toInt().toFloat()
      )
    }
  }

  /**
   * Reports and stops when the fragment is null, and stops silently when it has no router.
   * Otherwise it opens the home screen if a fixed home id exists, or the locations screen if not.
   */
  override fun refreshLandscapeControls() {
    val fragment = this.appWindow.fragment as TvFragment?
    if (fragment == null) {
      ErrorReporter.report(IllegalStateException("fragment is null on TV unexpectedly"))
      return
    }

    val router = fragment.router
    if (router == null) {
      return
    }

    val homeId = YoHost.getInstance().model.locationManager.fixedHomeId
    if (homeId == null) {
      router.openLocations()
    } else {
      router.openHome()
    }
  }

  override fun updateProgress(progress: Float) {
    super.updateProgress(progress)
    // Progress 0 gives the start x and 1 gives the target: a 300-wide row with target 48 at
    // progress 0.5 lands at -300 + 0.5 * 348 = -126.
    tvButtons.setX(tvButtonsStartX + progress * (tvButtonsTargetX - tvButtonsStartX))
  }

  private val weatherReloadListener = object: EventListener<Event> {
    override fun onEvent(event: Event) {
      // Each button listener posts its work to the main thread rather than running it in the click
      // handler.
      AppContext.get().mainThreadController.post { app.reloadWeather() }
    }
  }

  private val settingsListener = object: EventListener<Event> {
    override fun onEvent(event: Event) {
      AppContext.get().mainThreadController.post { (app.fragment as TvFragment).router.openSettings() }
    }
  }

  private val moreListener = object : EventListener<Event> {
    override fun onEvent(event: Event) {
      AppContext.get().mainThreadController.post {
        moreMenu.open()
      }
    }
  }

  private val landscapeListener = object: EventListener<Event> {
    override fun onEvent(event: Event) {
      // The location id is checked before posting, so a null id throws inside the click handler;
      // landscape resolution runs later on the main thread.
      val locationId = checkNotNull(app.model.location.getId())
      AppContext.get().mainThreadController.post {
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        (app.fragment as TvFragment).selectLandscape(landscapeId)
      }
    }
  }
}
