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
import rs.lib.mp.pixi.RsMotionEvent
import units.SettingsStore
import units.SettingsValues
import weatherserver.WeatherServer
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.gl.ui.weather.WeatherStatePanel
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
    private class Stage(renderer: Renderer) : CoreStage(renderer) {
        override fun doCreateFontManager() = FontManager()
    }

    private lateinit var server: WeatherServer
    private lateinit var model: MomentModel
    private lateinit var stage: CoreStage

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        YoModel.options = YoOptions(File(RuntimeEnvironment.getApplication().filesDir, "options.json").path)
        val optionsTask = OptionsLoadTask(YoModel.options).also { it.start() }
        idleUntil { optionsTask.isFinished }
        server = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        YoServer.weatherUrl = server.url
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server": {"id": "gn:2640729", "name": "Oxford", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+01:00"}}"""))
        val manager = LocationManager()
        manager.selectLocation("gn:2640729")
        val location = Location(manager)
        model = MomentModel(location)
        location.select("gn:2640729")
        idleUntil { model.weather.have }
        val renderer = Renderer("test")
        stage = Stage(renderer)
        renderer.setStage(stage)
        val atlasTask = AtlasLoadTask(renderer, "ui/ui", 2)
        atlasTask.start()
        idleUntil { atlasTask.isFinished }
        stage.setUiAtlas(checkNotNull(atlasTask.atlas))
    }

    @After
    fun tearDown() {
        SettingsStore.save(SettingsValues("metric"))
        server.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The texts of the visible text fields under the object, in drawing order. */
    private fun texts(dob: DisplayObject): List<String> = when {
        !dob.isVisible -> emptyList()
        dob is TextField -> listOf(dob.text)
        dob is DisplayObjectContainer -> dob.children.flatMap { texts(it) }
        else -> emptyList()
    }

    private fun find(dob: DisplayObject, name: String): DisplayObject? = when {
        dob.name == name -> dob
        dob is DisplayObjectContainer -> dob.children.firstNotNullOfOrNull { find(it, name) }
        else -> null
    }

    @Test
    fun theInspectorShowsTheWeatherThroughItsLinesInTheChosenUnits() {
        SettingsStore.save(SettingsValues("us"))
        val inspector = ClassicInspector(model)
        stage.addChild(inspector)
        shadowOf(Looper.getMainLooper()).idle()
        inspector.validate()

        val front = texts(inspector)
        assertEquals("+58°", inspector.temperatureTxt.text)
        assertEquals(listOf(inspector.timeLabel.textField.text, "+58°", "Oxford", "Partly cloudy", "9-17 mph", "SW", "Pressure 30.00 inHg", "Humidity 71%"), front)

        // a swipe to the left turns to the next page of lines
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, 10f, 10f), 0L)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, 10f - inspector.width / 2, 10f), 0L)
        inspector.validate()
        assertEquals(1, inspector.selectedPageIndex)
        assertEquals(1, inspector.crumbBar.selectedIndex)
        assertEquals("no water temperature, no water line",
            listOf("Feels like 55°", "Dew point 46°", "Visibility 7.5 mi", "UV index 3"), texts(inspector))
    }

    @Test
    fun theWeatherStatePanelShowsTheLoadingErrorAndLoadedStatesOfAWeatherLoad() {
        stage.uiManager.setTheme(UiStyle(stage.uiManager))
        val panel = WeatherStatePanel(model)
        stage.addChild(panel)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("nothing to tell", panel.isVisible)

        model.location.weather.loadWeather(true)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals("Updating weather...", texts(panel).first())
        assertTrue(panel.isVisible)

        idleUntil { texts(panel).first().startsWith("Updated") }
        assertEquals("Updated just now", texts(panel).first())

        server.stop()
        model.location.weather.loadWeather(true)
        idleUntil { panel.getCurrentError() != null && !texts(panel).first().startsWith("Updating") }
        assertEquals(panel.getCurrentError()!!.description, texts(panel).first())
        assertTrue("a reload button is offered", find(panel, "reload")!!.parent!!.isVisible)
    }
}
