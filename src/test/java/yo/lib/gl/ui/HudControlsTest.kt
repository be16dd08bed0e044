/*
 * Exercises the HUD's controls on a CoreStage with the UI atlas loaded. setUp loads options,
 * starts a local weather server from a JSON file and registers an Oxford location. It then waits
 * until the moment model has weather and loads the "ui/ui" atlas before any test adds a control.
 * Tests drive controls through stage.handleTouchEvent and read them back by walking the display
 * tree with texts, find and labelXs. tearDown restores metric units and stops the server, so a
 * units change made by one test does not reach the next.
 */
package yo.lib.gl.ui

import android.os.Looper
import app.display.TextField
import core.AppContext
import font.FontManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.RsMotionEvent
import units.SettingsStore
import units.SettingsValues
import weatherserver.WeatherServer
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.gl.ui.weather.WeatherStatePanel
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.mp.model.LicenseManager
import rs.lib.mp.gl.ui.UiControl
import yo.lib.mp.model.weather.icon.WeatherIcon
import weathericon.WeatherIconSprite
import app.display.TextStyle
import java.time.Duration
import locale.FeatureFlags
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.gl.ui.timeBar.WeatherLayer
import time.TimeUtils
import rs.lib.mp.gl.ui.UiStyle
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsLoadTask
import options.YoOptions
import yo.lib.mp.model.server.YoServer

/** The HUD's controls on a stage with the UI atlas, given Oxford's moment model with the stand-in's weather. */
@RunWith(RobolectricTestRunner::class)
class HudControlsTest {
    /**
     * Overrides only font manager creation, giving the stage a plain FontManager.
     */
    private class Stage(renderer: Renderer) : CoreStage(renderer) {
        override fun doCreateFontManager() = FontManager()
    }

    /**
     * Started in setUp and stopped in tearDown; the weather-state test also stops it partway
     * through so a load fails.
     */
    private lateinit var server: WeatherServer
    private lateinit var model: MomentModel
    private lateinit var stage: CoreStage

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        // Options are backed by a file in the application's files directory and must be loaded
        // before anything reads them, hence the wait for the load task.
        YoModel.options = YoOptions(File(RuntimeEnvironment.getApplication().filesDir, "options.json").path)
        val optionsTask = OptionsLoadTask(YoModel.options).also { it.start() }
        idleUntil { optionsTask.isFinished }
        // The server answers from a fixed JSON file, which the weather values asserted below come
        // from; its url is handed to YoServer so the model's loads go there.
        server = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        YoServer.weatherUrl = server.url
        // Puts location info for the Oxford id into the collection, so the id selected below
        // resolves to this record.
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server": {"id": "gn:2640729", "name": "Oxford", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+01:00"}}"""))
        val manager = LocationManager()
        manager.selectLocation("gn:2640729")
        val location = Location(manager)
        // The model is created on the location before select is called, and the wait then lasts
        // until its weather is present.
        model = MomentModel(location)
        location.select("gn:2640729")
        idleUntil { model.weather.have }
        val renderer = Renderer("test")
        stage = Stage(renderer)
        renderer.setStage(stage)
        // The renderer and stage are linked before the atlas loads, and the atlas must be set on
        // the stage before any control reads stage.uiAtlas.
        val atlasTask = AtlasLoadTask(renderer, "ui/ui", 2)
        atlasTask.start()
        idleUntil { atlasTask.isFinished }
        // checkNotNull fails setUp at once if the task finished without an atlas.
        stage.setUiAtlas(checkNotNull(atlasTask.atlas))
    }

    @After
    fun tearDown() {
        SettingsStore.save(SettingsValues("metric"))
        server.stop()
    }

    /**
     * Pumps the main looper every 5 ms until done returns true or 5 s pass; on timeout it returns
     * silently, so the assertion that follows reports the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The texts of the visible text fields under the object, in drawing order. */
    private fun texts(dob: DisplayObject): List<String> = when {
        // An invisible object is skipped whole, so a hidden container hides all its text fields
        // even if those are marked visible.
        !dob.isVisible -> emptyList()
        dob is TextField -> listOf(dob.text)
        dob is DisplayObjectContainer -> dob.children.flatMap { texts(it) }
        else -> emptyList()
    }

    /**
     * Depth-first, returning the first match in child order, starting with dob itself; null when
     * no object has the name.
     */
    private fun find(dob: DisplayObject, name: String): DisplayObject? = when {
        dob.name == name -> dob
        dob is DisplayObjectContainer -> dob.children.firstNotNullOfOrNull { find(it, name) }
        else -> null
    }

    /**
     * Switches units to US, so temperature, wind, pressure and visibility come out in °F, mph,
     * inHg and miles. A leftward swipe of half the inspector's width must move it to page 1, with
     * the crumb bar following.
     */
    @Test
    fun theInspectorShowsTheWeatherThroughItsLinesInTheChosenUnits() {
        SettingsStore.save(SettingsValues("us"))
        val inspector = ClassicInspector(model)
        stage.addChild(inspector)
        shadowOf(Looper.getMainLooper()).idle()
        // Lays out the inspector before its texts are read.
        inspector.validate()

        val front = texts(inspector)
        assertEquals("+58°", inspector.temperatureTxt.text)
        // The time depends on the clock, so only its form is checked: one or two hour digits, a
        // colon, then two minute digits.
        assertTrue("the time first", front[0].matches(Regex("\\d{1,2}:\\d\\d.*")))
        assertEquals(listOf("+58°", "Oxford", "Partly cloudy", "9-17 mph", "SW", "Pressure 30.00 inHg", "Humidity 71%"), front.drop(1))
        // Setting calm on the model and calling update must be enough for the direction label to
        // disappear.
        model.weather.wind.speed.calm = true
        inspector.update()
        assertFalse("calm, no direction", texts(inspector).contains("SW"))

        // a swipe to the left turns to the next page of lines
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, 10f, 10f), 0L)
        // The UP lands inspector.width / 2 to the left of the DOWN; both events carry time 0.
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, 10f - inspector.width / 2, 10f), 0L)
        inspector.validate()
        assertEquals(1, inspector.selectedPageIndex)
        assertEquals(1, inspector.crumbBar.selectedIndex)
        assertEquals("no water temperature, no water line",
            listOf("Feels like 55°", "Dew point 46°", "Visibility 7.5 mi", "UV index 3"), texts(inspector))
    }

    /**
     * Follows one good and one failed weather load through the panel. The panel is hidden at rest,
     * shows the loading text while loading and "Updated just now" afterwards. Once the server is
     * stopped it shows the error's own description with a reload button, still there four seconds
     * later.
     */
    @Test
    fun theWeatherStatePanelShowsTheLoadingErrorAndLoadedStatesOfAWeatherLoad() {
        stage.uiManager.setTheme(UiStyle(stage.uiManager))
        val panel = WeatherStatePanel(model)
        stage.addChild(panel)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("nothing to tell", panel.isVisible)

        model.location.weather.loadWeather(true)
        // the panel hears of the load before the load can finish: run the main thread's tasks one by one
        for (i in 0 until 20) {
            if (texts(panel).isNotEmpty()) break
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertEquals("Updating weather...", texts(panel).first())
        assertTrue(panel.isVisible)

        idleUntil { texts(panel).first().startsWith("Updated") }
        assertEquals("Updated just now", texts(panel).first())

        server.stop()
        model.location.weather.loadWeather(true)
        // Both conditions are needed so the text read next is the settled error and not the
        // loading message.
        idleUntil { panel.getCurrentError() != null && !texts(panel).first().startsWith("Updating") }
        assertEquals(panel.getCurrentError()!!.description, texts(panel).first())
        // The container holding the reload button is what must be visible.
        assertTrue("a reload button is offered", find(panel, "reload")!!.parent!!.isVisible)
        // Moves the main looper's clock 4 s ahead to check the error is not cleared within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("the error stays", panel.getCurrentError()!!.description, texts(panel).firstOrNull())
    }

    /**
     * Drags the cursor from its live place to the x of now plus 4 hours in the bar's zone. The
     * moment must leave live mode, land within 5 minutes of that time, and have the cursor at its
     * x. The forecast icon nearest the cursor must show rain.
     */
    @Test
    fun theTimeBarCursorMovedToALaterHourSetsTheMomentAndTheWeatherLayerShowsTheForecastThere() {
        val bar = timeBar()
        assertTrue(bar.moment.isLive)

        // 4 * 3600000 ms is 4 hours, added to the zoned now so it compares with moment.localTime.
        val later = TimeUtils.getZonedNow(bar.moment.timeZone) + 4 * 3600000L
        val x = bar.getXForTime(later)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, bar.cursor.x, bar.cursor.y), 0L)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.MOVE, x, bar.cursor.y), 0L)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, x, bar.cursor.y), 0L)
        bar.validate()
        assertFalse(bar.moment.isLive)
        // The moment may land up to 5 minutes from the dragged time.
        assertEquals("the moment is 4 hours on", later.toDouble(), bar.moment.localTime.toDouble(), 5 * 60000.0)
        assertEquals("the cursor stands at the moment", bar.getXForTime(bar.moment.localTime), bar.cursor.x, 1f)

        // Only visible icon sprites count, and the live icon is left out so the nearest one is a
        // forecast icon.
        val icons = (bar.getChildByNameOrNull("weatherLayer") as DisplayObjectContainer).children
            .filterIsInstance<WeatherIconSprite>().filter { it.isVisible && it.name != "icon_live" }
        // The icon whose centre x lies nearest the cursor's x is taken as the one under it.
        val under = icons.minByOrNull { Math.abs(it.x + it.width / 2 - bar.cursor.x) }!!
        assertEquals("the forecast's rain, 3 to 6 hours on", WeatherIcon.RAIN, under.iconType)
    }

    /** A time bar as the theme sets it up, laid out on the stage. */
    private fun timeBar(hours: Int = 6, stripe: Boolean = true, rtl: Boolean = true): TimeBar {
        // hours sets the minimal hours the bar must fill, stripe decides whether the time layer
        // gets a stripe region, and rtl sets supportsRtl. The bar is 1000 wide, so a mirrored item
        // at x with width w lands at 1000 - x - w.
        idleUntil { model.location.weather.forecast.intervals.isNotEmpty() }
        val bar = TimeBar(model.location, model)
        // what the theme gives a time bar
        val atlas = stage.uiAtlas
        bar.sideMargin = 25f
        bar.supportsRtl = rtl
        bar.setTomorrowVisible(true)
        bar.setMinimalHoursToFillScreen(hours)
        bar.timeLayer.fontStyle = TextStyle(12f)
        bar.timeLayer.setHeight(24f)
        if (stripe) bar.timeLayer.setStripe(atlas.getRegion("android-crumb"))
        bar.temperatureLayer.fontStyle = TextStyle(12f)
        bar.temperatureLayer.setHeight(24f)
        bar.cursor.setBody(atlas.getRegion("android-crumb-selected"))
        bar.cursor.setDot(atlas.getRegion("android-crumb-selected"))
        bar.cursor.setGlow(atlas.getRegion("android-crumb"))
        bar.setSize(1000f, 128f)
        stage.addChild(bar)
        // Lays out the stage after the bar is added, so the returned bar's coordinates are final.
        stage.boxManager.validate()
        return bar
    }

    /**
     * Like texts, but collects each visible text field's x, so the labels of two bars can be
     * compared by position.
     */
    private fun labelXs(dob: DisplayObject): List<Float> = when {
        !dob.isVisible -> emptyList()
        dob is TextField -> listOf(dob.x)
        dob is DisplayObjectContainer -> dob.children.flatMap { labelXs(it) }
        else -> emptyList()
    }

    /**
     * Moves the moment to the start of today on a bar without a stripe, then dispatches a scheme
     * change. The live mark must stay visible, and the dispatch must throw nothing.
     */
    @Test
    fun aTimeBarWithNoStripeShowsAnEarlierHourOfTodayAndTakesASchemeChange() {
        val bar = timeBar(stripe = false)
        bar.moment.setLocalTime(bar.moment.dayStart)
        bar.moment.apply()
        stage.boxManager.validate()
        assertTrue("the live mark", bar.timeLayer.children[0].isVisible)
        stage.uiManager.onSchemeChange.dispatch(null)
    }

    /**
     * Builds a 24-hour bar left to right, then, with FeatureFlags.isRtl on, a mirrored bar and one
     * with supportsRtl off. The mirrored live icon and "Tomorrow" caption must sit at 1000 - x -
     * width of their left-to-right places, so an icon at x 100 with width 40 moves to 860. The
     * unmirrored bar's labels keep their x values.
     */
    @Test
    fun rightToLeftMirrorsTheLiveIconAndTomorrowOnceAndABarThatDoesNotMirrorKeepsItsLabels() {
        val ltr = timeBar(hours = 24)
        val live = find(ltr, "icon_live") as WeatherIconSprite
        (find(ltr, "weatherLayer") as WeatherLayer).run { invalidateLive(); validate() }
        // invalidateLive and validate rerun the live icon's layout, after which it must still be
        // visible.
        assertTrue("the live icon stays", live.isVisible)
        // Finds the caption by its text, so first throws if no "Tomorrow" label exists.
        fun caption(bar: TimeBar) = bar.timeLayer.txtContainer.children.filterIsInstance<TextField>().first { it.text == "Tomorrow" }
        // A global flag; the finally block resets it so later tests run left to right.
        FeatureFlags.isRtl = true
        try {
            val rtl = timeBar(hours = 24)
            assertEquals(1000f - live.x - live.width, find(rtl, "icon_live")!!.x, 1f)
            assertEquals(1000f - caption(ltr).x - caption(ltr).width, caption(rtl).x, 1f)
            val unmirrored = labelXs(timeBar(hours = 24, rtl = false))
            assertEquals(labelXs(ltr).size, unmirrored.size)
            labelXs(ltr).zip(unmirrored).forEach { (a, b) -> assertEquals(a, b, 1f) }
        } finally {
            FeatureFlags.isRtl = false
        }
    }

    @Test
    fun anOddCountOfCrumbsIsCentred() {
        // Three crumbs on a 300-wide bar must have centres averaging 150 within 1, as a centred
        // row does, for example centres at 130, 150 and 170.
        val bar = CrumbBar()
        bar.setCrumbTexture(stage.uiAtlas.requireRegion("android-crumb"))
        bar.setSelectedCrumbTexture(stage.uiAtlas.requireRegion("android-crumb-selected"))
        bar.count = 3
        bar.setWidth(300f)
        stage.addChild(bar)
        bar.validate()
        assertEquals(150.0, bar.children.map { it.x + (it as TextureBitmap).width / 2.0 }.average(), 1.0)
    }

    @Test
    fun theForecastPanelShowsOneTileADayLimitedForAFreeLicenceAndATapSelectsItsDay() {
        // Builds a ForecastPanel with DayTile fonts from a control init and limits its days as for
        // a free licence. It then checks one tile per day from today to the forecast's last day
        // and a lock on the tile at LIMITED_DAYS_COUNT. Tapping tomorrow's tile must move the
        // panel's moment and the selection to that day.
        idleUntil { model.location.weather.forecast.intervals.isNotEmpty() }
        // what the theme gives a day tile
        stage.uiManager.setTheme(UiStyle(stage.uiManager).apply {
            addControlInit(object : UiStyle.ControlInit() {
                override fun initControl(control: UiControl) {
                    (control as DayTile).smallFontStyle = TextStyle(12f)
                    control.mediumFontStyle = TextStyle(16f)
                }
            }, DayTile::class)
        })
        // as the HUD's controller sets it up
        val panel = ForecastPanel(model.location)
        panel.moment.copyFrom(model.moment)
        val licence = YoModel.licenseManager
        assertTrue("the billing stand-in answers unpaid", licence.isFree)
        // A licence that is not free passes -1 instead of a day count.
        panel.setLimitedDayCount(if (licence.isFree) licence.limitedDaysCount else -1)
        panel.setSize(700f, 80f)
        stage.addChild(panel)
        panel.validate()

        val timeZone = panel.moment.timeZone
        // The last interval's end is exclusive, so end - 1 is its last instant; adding the zone
        // offset turns it into local time for getDayStart.
        val lastHour = model.location.weather.forecast.intervals.last().end - 1 + TimeUtils.getOffsetMillis(timeZone)
        // Whole days from today's start to that last day, plus one for today: a forecast ending
        // six days after today gives 7 tiles.
        val days = (TimeUtils.getDayStart(lastHour) - TimeUtils.getTodayStart(timeZone)) / 86400000L + 1
        val tiles = panel.children.filterIsInstance<DayTile>()
        assertEquals("today and each day of the forecast", days.toInt(), tiles.size)
        assertTrue(tiles[0].isToday && tiles[0].getSelected())
        assertTrue(tiles[1].temperatureLabel.isVisible && tiles[1].temperatureLabel.text.endsWith("°"))
        val limited = tiles[LicenseManager.LIMITED_DAYS_COUNT]
        assertTrue("past the free days, a lock", limited.limitedDay && !limited.temperatureLabel.isVisible)

        val tomorrow = tiles[1]
        // Taps the tile's horizontal centre at y 40, half the panel's height of 80.
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, tomorrow.x + tomorrow.width / 2, 40f), 0L)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, tomorrow.x + tomorrow.width / 2, 40f), 0L)
        panel.validate()
        assertEquals(tomorrow.moment.dayStart, panel.moment.dayStart)
        assertTrue(tomorrow.getSelected())
        assertFalse(tiles[0].getSelected())
    }
}
