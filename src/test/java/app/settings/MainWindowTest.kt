/*
 * Starts MainActivity under Robolectric, gives its screen's GlStageRenderer a surface and draws
 * frames by hand. It then reads the phone HUD's display tree to check the landscape, the weather
 * and the forecast. Every test calls startWindow first: it sets controller and renderer, which
 * frame uses, and waits until the window has started with weather and a temperature. The tree
 * helpers walk the stage and filter by type, so widgets are found by their type. Menu items lead
 * into the radar, the landscape catalog, purchases, the debug panel and the alarm list, and
 * results are fed back through the activity's shadow.
 */
package app.settings

import app.host.AppTestBase
import android.app.Activity
import android.content.Intent
import android.os.Looper
import billing.StoreBilling
import android.view.KeyEvent
import app.display.TextField
import app.render.GlStageRenderer
import app.photo.landscape.BaseLandscapeController
import parallax.ParallaxSource
import app.village.VillageLandscape
import java.io.File
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import landscapeserver.LandscapeServer
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.gl.landscape.core.LandLandscape
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.PhotoLandscape
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer as ServerPaths
import landscape.organizer.LandscapeOrganizerActivity
import ocean.OceanLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.Button
import rs.lib.mp.gl.ui.PaletteSkin
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import screen.HostScreen
import core.DevFlags
import app.radar.RadarActivity
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoApplication
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.mp.gl.landscape.core.LandscapeHostEvent
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil

/** The main window as MainActivity starts it: the landscape, the weather and the phone HUD on one stage. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class MainWindowTest : AppTestBase() {
    /**
     * Set by startWindow. The pause, resume and menu tests go through it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var renderer: GlStageRenderer

    /** The device draws a frame: the stage's layout runs. */
    private fun frame() {
        // Runs pending main looper work first, so the drawn frame sees its changes.
        shadowOf(Looper.getMainLooper()).idle()
        renderer.onDrawFrame(gl)
    }

    /** MainActivity started, its screen's surface given, frames drawn until the window has started with the weather. */
    private fun startWindow(): PhoneWindow {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The fragment may be added after setup returns, so the test waits for it before casting
        // it to HostScreen.
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.main_content) != null }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_content) as HostScreen
        // The renderer is null until the screen creates it.
        idleUntil { screen.renderer != null }
        renderer = screen.renderer!!
        giveSurface(renderer)
        val window = screen.window!!
        // Draws a frame on each check. The window counts as ready once it has started, the moment
        // model has weather and the HUD shows a temperature.
        idleUntil {
            frame()
            window.isStarted() && window.model().momentModel.weather.have && temperatureText(window).isNotEmpty()
        }
        assertTrue("the window started", window.isStarted())
        return window
    }

    /**
     * The HUD's root is the stage host's landscape view.
     */
    private fun hud(window: PhoneWindow): DisplayObjectContainer = window.stageHost.getLandscapeView()

    /**
     * Visits every display object under root, root included, each parent before its children.
     */
    private fun tree(root: DisplayObject): List<DisplayObject> =
        listOf(root) + if (root is DisplayObjectContainer) root.children.flatMap { tree(it) } else emptyList()

    private inline fun <reified T : DisplayObject> all(root: DisplayObject): List<T> = tree(root).filterIsInstance<T>()

    private fun texts(root: DisplayObject): List<String> = all<TextField>(root).map { it.text }

    /**
     * Empty when the HUD has no TemperatureIndicator or its text field is null, so callers can
     * wait on isNotEmpty.
     */
    private fun temperatureText(window: PhoneWindow): String = all<TemperatureIndicator>(hud(window)).firstOrNull()?.getTextField()?.text ?: ""

    /** What the HUD should show: the moment model's temperature. */
    private fun modelTemperature(window: PhoneWindow): String {
        val w = window.model().momentModel.weather
        // The same WeatherUtil formatting, so the HUD's text can be compared with this string
        // exactly.
        return WeatherUtil.formatTemperature(w, w.temperature, false, true)
    }

    @Test
    fun theWindowShowsTheVillageWithTheHudAndTheWeatherOfTheSelectedLocation() {
        val window = startWindow()
        assertTrue(window.getLandscapeHost().getLandscape() is VillageLandscape)
        assertTrue("the landscape plays", window.getLandscapeHost().getLandscape().isPlay)
        // At live time the temperature shown is +15°.
        assertEquals("+15°", temperatureText(window))
        val inspector = texts(all<PhoneInspector>(hud(window)).single())
        assertTrue(inspector.toString(), inspector.containsAll(listOf("+15°", "Oxford", "Partly cloudy")))
        // The search widget's text puts two spaces between the name and the temperature.
        assertTrue("the search widget names the location", texts(hud(window)).contains("Oxford  +15°"))
    }

    @Test
    fun aResumeWithNoPauseBeforeTheLandscapeIsAttachedLeavesItPlaying() {
        val host = startWindow().getLandscapeHost()
        // A controller with no landscape view and hooks that do nothing, which is enough to call
        // resume before attachLandscape.
        val pauses = object : BaseLandscapeController(host, host.getContext()) {
            override val landscapeView: ParallaxSource? = null
            override fun onAlarmClockOpen() {}
            override fun refreshSettings() {}
        }
        // Resume comes before attach, with no pause before it; the host must still be playing
        // after the attach.
        pauses.resume()
        pauses.attachLandscape(host.getLandscape())
        assertTrue(host.isPlay)
        pauses.dispose()
    }

    @Test
    fun aLaterHourOnTheTimeBarChangesTheLandscapesLightAndTheHudsWeatherToTheForecast() {
        val window = startWindow()
        val context = window.getLandscapeHost().getContext()
        val sunBefore = context.getSunElevation()
        val timeBar = all<TimeBar>(hud(window)).single()
        val moment = timeBar.getMoment()
        // Tomorrow's midnight by day, the next noon by night: any shift by a fixed span meets the sun at the same height at some hour
        val day = 24 * 3600 * 1000L
        val local = moment.getLocalTime()
        val hour = local % day / (3600 * 1000L)
        moment.setLocalTime(local - local % day + if (hour in 6..17) day else if (hour >= 18) day + day / 2 else day / 2)
        // The moment changes only when apply is called.
        moment.apply()
        idleUntil { frame(); !window.model().momentModel.moment.isLive }
        assertFalse("the window's moment left live time", window.model().momentModel.moment.isLive)
        // The sun's elevation must differ by more than 0.5, which the choice of midnight or noon
        // above provides.
        assertNotEquals("the sun moved", sunBefore, context.getSunElevation(), 0.5)
        idleUntil { frame(); temperatureText(window) == modelTemperature(window) }
        // +15° was the live temperature, so the forecast must show another value.
        assertNotEquals("+15°", temperatureText(window))
        assertEquals("the forecast's temperature", modelTemperature(window), temperatureText(window))
    }

    @Test
    fun aTapOnTomorrowsTileSelectsTomorrowAndTheHudShowsItsForecast() {
        val window = startWindow()
        // Index 1 is tomorrow; today is the tile at 0.
        val tomorrow = all<DayTile>(hud(window))[1]
        val moment = window.model().momentModel.moment
        tap(tomorrow)
        // Waits until the moment leaves live time and the HUD shows the model's temperature.
        idleUntil { frame(); !moment.isLive && temperatureText(window) == modelTemperature(window) }
        assertEquals("tomorrow is selected", tomorrow.getMoment().getDayStart(), moment.getDayStart())
        assertTrue(tomorrow.getSelected())
        assertTrue("tomorrow's forecast", window.model().momentModel.weather.have)
        assertEquals(modelTemperature(window), temperatureText(window))
    }

    @Test
    fun aLockedDaysTileShowsNoWeatherWhileFreeAndItsForecastOncePaid() {
        val window = startWindow()
        // getLimitedDaysCount is also the index of the first locked tile, since tiles from that
        // index on are limited, as the free test checks with i >= days.
        val locked = all<DayTile>(hud(window))[YoModel.licenseManager.getLimitedDaysCount()]
        val moment = window.model().momentModel.moment
        tap(locked)
        // A locked day shows an empty temperature.
        idleUntil { frame(); !moment.isLive && temperatureText(window).isEmpty() }
        assertEquals("the locked day is selected", locked.getMoment().getDayStart(), moment.getDayStart())
        assertEquals("no weather past the free days", "", temperatureText(window))

        (YoModel.licenseManager.billingModel as StoreBilling).setPurchasedForTest(true, false)
        // Tapping the same day again after the purchase shows its weather.
        tap(locked)
        idleUntil { frame(); temperatureText(window).isNotEmpty() }
        assertEquals("the day's forecast", modelTemperature(window), temperatureText(window))
        assertEquals(locked.getMoment().getDayStart(), moment.getDayStart())
    }

    @Test
    fun theRadarMenuOpensTheRadarAtTheLocationShownOnTheRadarServerOfTheSettings() {
        val window = startWindow()
        val activity = controller.get()
        // Menu item 4 is the radar. The shadow records the intent without launching the activity.
        assertTrue(shadowOf(activity).clickMenuItem(4))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RadarActivity::class.java.name, intent.component!!.className)
        val location = window.model().location()
        // The intent carries the shown location's resolved id, its coordinates to within 1e-6 and
        // the radar server's base URL.
        assertEquals(location.getResolvedId(), intent.getStringExtra("extra_resolved_location_id"))
        assertEquals(location.getLatitude().toDouble(), intent.getDoubleExtra("extra_lat", 0.0), 1e-6)
        assertEquals(location.getLongitude().toDouble(), intent.getDoubleExtra("extra_long", 0.0), 1e-6)
        assertEquals(YoServer.radarUrl, intent.getStringExtra("extra_base_url"))
    }

    @Test
    fun theLandscapeButtonOpensTheCatalogWhosePickOfTheOceanReplacesTheVillage() {
        val window = startWindow()
        val village = window.getLandscapeHost().getLandscape()
        val activity = controller.get()
        assertTrue(shadowOf(activity).clickMenuItem(1))
        idleUntil(2000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LandscapeOrganizerActivity::class.java.name, request.intent.component!!.className)
        // The catalog's result is fed back with the ocean's id as the pick.
        val pick = Intent().putExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPE_ID, OceanLandscape.getDefinition().id)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, pick)
        idleUntil { frame(); window.getLandscapeHost().getLandscape() is OceanLandscape }
        assertTrue(window.getLandscapeHost().getLandscape() is OceanLandscape)
        // The landscape that was replaced is disposed.
        assertTrue("the village is gone", village.isDisposed)
    }

    /** The main screen's landscape button: the catalog, started from the main screen's request. */
    private fun openCatalog(): Pair<Intent, LandscapeOrganizerActivity> {
        // Menu item 1 is the landscape button.
        assertTrue(shadowOf(controller.get()).clickMenuItem(1))
        idleUntil(2000) { shadowOf(controller.get()).peekNextStartedActivityForResult() != null }
        val request = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // The catalog is built from the same intent the main screen started, so its result can be
        // fed back against that request.
        return request to Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, request).setup().get()
    }

    /** The landscape that shows once the main screen is given the catalog's pick. */
    private fun pick(window: PhoneWindow, request: Intent, landscapeId: String): Landscape {
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPE_ID, landscapeId))
        // Waits until the shown landscape's info id is the one picked.
        idleUntil { frame(); window.getLandscapeHost().getLandscape().getInfo().id == landscapeId }
        return window.getLandscapeHost().getLandscape()
    }

    /** The photo on the land layer of a photo landscape. */
    private fun land(landscape: Landscape): TextureBitmap {
        assertTrue(landscape is PhotoLandscape)
        // A photo landscape must have exactly one root child: the land part, whose display object
        // is named land and is a TextureBitmap.
        val part = landscape.getRootPart().children.single()
        assertTrue(part is LandLandscape)
        assertEquals("land", part.dob.name)
        return part.dob as TextureBitmap
    }

    @Test
    fun theCatalogsRemoteLandscapeShowsItsPhotoOnTheLandLayerAndOneThatCantBeHadTheDefault() {
        // The landscape server runs only for this test and is stopped in finally, even when an
        // assertion fails.
        val landscapes = LandscapeServer(File("stubs/servers/landscapeserver/data"))
        try {
            // Set before the window starts, so remote landscapes are fetched from the local
            // server.
            YoServer.landscapeUrl = landscapes.url
            val window = startWindow()
            val village = window.getLandscapeHost().getLandscape()
            val (request, _) = openCatalog()
            // An id for which the server has no landscape.
            shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPE_ID, "remote:nowhere"))
            // Disposal of the village marks the end of that load; a VillageLandscape then shows.
            idleUntil { frame(); village.isDisposed }
            assertTrue("the load ended", village.isDisposed)
            assertTrue("the server has no such landscape: the default shows", window.getLandscapeHost().getLandscape() is VillageLandscape)

            val photo = land(pick(window, openCatalog().first, "remote:mountainLake"))
            assertEquals("the server's photo", listOf(120f, 80f), listOf(photo.subTexture.frame.width, photo.subTexture.frame.height))
            // The photo is saved in the folder that ServerPaths gives for the remote id.
            assertTrue("downloaded into its folder", File(ServerPaths.getLandscapeDirForRemoteLandscape("remote:mountainLake"), "photo.jpg").exists())
            assertEquals("Mountain lake", window.getLandscapeHost().getLandscape().getInfo().manifest.name)
        } finally {
            landscapes.stop()
        }
    }

    @Test
    fun theCatalogsCreateRowMakesAnOwnLandscapeOfAPictureThatTheMainScreenShows() {
        val window = startWindow()
        val (request, catalog) = openCatalog()
        val list = catalog.findViewById<RecyclerView>(R.id.list)
        // Collects the text of every TextView under a view, depth first.
        fun texts(view: View): List<String> = when (view) {
            is android.widget.TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Measures and lays out the list at 1000 by 10000, so the RecyclerView makes its rows
        // without a window. Each row is then mapped to its texts.
        val rowTexts = {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 10000)
            (0 until list.childCount).map { list.getChildAt(it) }.associateWith { texts(it) }
        }
        // Looked up again on each call, by the row's text.
        val createRow = { rowTexts().entries.first { "Create landscape from your photo" in it.value }.key }
        createRow().performClick()
        // A cancelled picker returns no data.
        shadowOf(catalog).receiveResult(shadowOf(catalog).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue("a cancelled picker makes nothing", LandscapeInfoCollection.getLocal().isEmpty())
        createRow().performClick()
        val picker = shadowOf(catalog).nextStartedActivityForResult
        // The second click starts a content picker for any image type.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)

        val picture = Uri.parse("content://pictures.test/garden.jpg")
        // A 60 by 40 picture in one colour, compressed to JPEG at quality 90 and served for the
        // content URI.
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff6b4f2a.toInt()) }
        val bytes = java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        shadowOf(catalog.contentResolver).registerInputStream(picture, bytes.inputStream())
        // The landscape is made within this call: the next line reads it without waiting.
        shadowOf(catalog).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picture))
        val own = LandscapeInfoCollection.getLocal().single()
        // The name is garden, the file name garden.jpg without its extension.
        assertEquals("garden", own.manifest.name)
        assertTrue("the catalog lists it", rowTexts().values.any { "garden" in it })
        // Making the landscape also opens its card.
        assertEquals("its card opens", LandscapeCardDialogActivity::class.java.name, shadowOf(catalog).nextStartedActivityForResult.intent.component!!.className)

        val photo = land(pick(window, request, own.id))
        // The land photo keeps the picture's size of 60 by 40.
        assertEquals(listOf(60f, 40f), listOf(photo.subTexture.frame.width, photo.subTexture.frame.height))
        // Removed so that later tests start with no local landscapes, which the cancelled-picker
        // check above needs.
        LandscapeInfoCollection.remove(own.id)
    }

    @Test
    fun reloadingTheWeatherAsksTheServerAgain() {
        val window = startWindow()
        var loads = 0
        // Counts only the weather tasks that finish from here on, so the start's loads are not
        // included.
        WeatherManager.onWeatherTaskFinish.add { loads++ }
        window.reloadWeather()
        idleUntil { loads >= 2 }
        assertEquals("the current weather and the forecast", 2, loads)
    }

    @Test
    fun pauseAndResumeReachTheLandscapeAndTheStage() {
        val window = startWindow()
        val landscape = window.getLandscapeHost().getLandscape()
        // The pause must reach both the landscape and the window; resume must undo both.
        controller.pause()
        idleUntil(5000) { !landscape.isPlay }
        assertFalse(landscape.isPlay)
        assertTrue(window.isPaused())
        controller.resume()
        idleUntil(5000) { landscape.isPlay }
        assertTrue(landscape.isPlay)
        assertFalse(window.isPaused())
    }

    @Test
    fun whileFreeTheForecastIsLimitedAndTheUpgradeButtonOpensAPurchaseThatStaysUnpaid() {
        val window = startWindow()
        assertTrue(YoModel.isFree())
        val days = YoModel.licenseManager.getLimitedDaysCount()
        val tiles = all<DayTile>(hud(window))
        assertTrue(tiles.size > days)
        tiles.forEachIndexed { i, tile -> assertEquals("tile $i", i >= days, tile.limitedDay) }

        var asked = 0
        YoModel.licenseManager.billingModel.onChange.add { asked++ }
        assertTrue(shadowOf(controller.get()).clickMenuItem(2))
        idleUntil(2000) { asked > 0 }
        assertEquals("the store was asked", 1, asked)
        assertTrue("the purchase stays unpaid", YoModel.isFree())
    }

    @Test
    fun theDebugPanelsKeySendsTheCommandToTheLandscapesParts() {
        // Written before the window starts, so the options load with the panel visible.
        File(RuntimeEnvironment.getApplication().filesDir, "options.json").writeText("""{"debug": {"panelVisible": true}}""")
        val window = startWindow()
        // a debug build: the options' next change shows the panel
        DevFlags.isDebug = true
        YoModel.options.invalidate()
        // The panel is known to be up once its q button's text is in the HUD.
        idleUntil { frame(); texts(hud(window)).contains("q") }
        assertTrue("the panel shows its buttons", texts(hud(window)).containsAll(listOf("q", "w", "e")))
        val commands = ArrayList<String>()
        // A part added under the root. It records each special event name and reports the event
        // handled.
        window.getLandscapeHost().getLandscape().getRootPart().add(object : LandscapePart() {
            override fun doSpecialEvent(name: String): Boolean {
                commands.add(name)
                return true
            }
        })
        // The Q key reaches the added part as the command q.
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q))
        idleUntil(5000) { commands.isNotEmpty() }
        assertEquals(listOf("q"), commands)
    }

    @Test
    fun theLandscapesAlarmClockRequestOpensTheAlarmList() {
        val window = startWindow()
        // The event goes straight through the landscape's onHostEvent.
        window.getLandscapeHost().getLandscape().onHostEvent.dispatch(LandscapeHostEvent(LandscapeHostEvent.OPEN_ALARM_CLOCK))
        idleUntil(5000) { shadowOf(controller.get()).peekNextStartedActivity() != null }
        assertEquals(AlarmListActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun theWindowsStyleGivesANewButtonItsSkin() {
        val window = startWindow()
        val button = Button()
        button.name = "close-button"
        // The button goes into the HUD container, where the window's style gives it its skin.
        window.stageHost.getLandscapeView().getHudContainer().addChild(button)
        val skin = button.getDefaultSkin() as PaletteSkin
        // The frame of the small-circle region in the stage's UI atlas; the skin must show exactly
        // this region.
        val circle = window.stageHost.stage.uiAtlas.getRegionFrame("small-circle")!!
        val shown = (skin.target as TextureBitmap).subTexture.frame
        assertEquals(listOf(circle.x, circle.y, circle.width, circle.height), listOf(shown.x, shown.y, shown.width, shown.height))
        assertNotNull("its icon", button.getIconImage())
    }
}
