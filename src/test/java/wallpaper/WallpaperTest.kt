/*
 * Starts the wallpaper service under Robolectric after the host's model has loaded and a landscape
 * has been assigned to the home location. It then waits until the engine's main screen shows that
 * landscape and the expected weather text. startEngine gives the engine its surface through
 * giveSurface, and idleUntil waits for each asynchronous step.
 */
package wallpaper

import app.host.AppTestBase
import app.host.YoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.host.YoApplication
import yo.lib.mp.model.location.LocationInfoCollection
import yo.wallpaper.Wallpaper

/** The live wallpaper set by the user: the service's engine preloads the UI atlas and the home's landscape and shows them with the weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class WallpaperTest : AppTestBase() {

    /** The system creates the service and its engine, and gives the engine its surface. */
    private fun startEngine(): Wallpaper.WallpaperEngine {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        // The engine is created with its own surface holder, and only afterwards does its renderer
        // get a surface.
        engine.onCreate(engine.surfaceHolder)
        val renderer = engine.controller.renderer
        giveSurface(renderer)
        return engine
    }

    @Test
    fun theEngineLoadsTheAtlasAndTheLandscapeChosenForTheHomeAndShowsItsWeather() {
        val host = YoHost.getInstance()
        // The model has to be ready first, because the location's landscape and the fixed home are
        // set on it before the engine starts.
        host.startModelLoad(null)
        idleUntil { host.isReady }
        LocationInfoCollection.get("gn:2640729").setLandscapeId("com.yowindow.airport")
        host.model.locationManager.fixedHomeId = "gn:2640729"

        val engine = startEngine()
        val screen = engine.controller.mainScreen
        // The landscape loads asynchronously, so the test waits for it before reading its
        // definition id.
        idleUntil { screen.landscape != null }
        assertEquals("com.yowindow.airport", screen.landscape!!.definition.id)
        assertNotNull("the UI atlas is the stage's", engine.controller.stage.uiAtlas)
        assertTrue("the landscape is on the stage", engine.controller.stage.children.contains(screen.landscape))
        // The weather text arrives later than the landscape, so the test waits for the sky text
        // before checking the temperature.
        idleUntil { screen.weatherView.skyText == "Partly cloudy" }
        assertEquals("15°", screen.weatherView.temperatureText)
        assertEquals("Partly cloudy", screen.weatherView.skyText)
        assertTrue("the wallpaper is a session of the host", host.hasPendingRequests())
        // Destroys the engine at the end of the test.
        engine.onDestroy()
    }
}
