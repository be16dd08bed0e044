/*
 * Loads the ocean landscape with SoundPool replaced by the village test's Device shadow, and with
 * the app data URL pointed at a local server over a chosen folder. Before each test, the
 * downloaded app data, the recorded stream volumes and the ocean's custom options are cleared.
 * Every load therefore downloads again and starts from default options. The tests cover the
 * downloaded water files, the water layer's state, the surf sound controller and its mix, freezing
 * under the ice option, and the wake point after a touch.
 */
package ocean

import android.os.Looper
import app.landscape.LandscapeTestBase
import appdataserver.AppdataServer
import java.io.File
import java.util.Calendar
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.RsMotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.village.VillageLandscapeTest
import yo.lib.gl.effects.water.real.GeometricWaves
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.server.YoServer

/** The ocean, loaded by its id, on the weather of Oxford and the app data stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VillageLandscapeTest.Device::class])
class OceanLandscapeTest : LandscapeTestBase("com.yowindow.ocean") {
    private lateinit var appdata: AppdataServer

    @Before
    fun setUpOcean() {
        // Removes earlier downloads, so each load fetches the packs again.
        File(RuntimeEnvironment.getApplication().filesDir, "appdata").deleteRecursively()
        VillageLandscapeTest.Device.volumes.clear()
        // Clears any custom JSON left by the ice test, because the info collection outlives each
        // test.
        LandscapeInfoCollection.get("com.yowindow.ocean").customJson = null
    }

    @After
    fun tearDownOcean() {
        // Each test calls load, which sets appdata; a test that did not would fail here on the
        // uninitialized property.
        appdata.stop()
    }

    private fun load(dataDir: String): OceanLandscape {
        // The server starts before the landscape loads, so the downloads made while loading go to
        // it.
        appdata = AppdataServer(File(dataDir))
        YoServer.appdataUrl = appdata.url
        return load() as OceanLandscape
    }

    @Test
    fun theOceanDownloadsItsWaterPacksAndBuildsItsWater() {
        val ocean = load("stubs/servers/appdataserver/data")
        val files = RuntimeEnvironment.getApplication().filesDir
        assertTrue(File(files, "appdata/water/normal_0/normals.png").exists())
        assertTrue(File(files, "appdata/water/anim_0/anim63.png").exists())
        assertTrue(File(files, "appdata/water/foam_0.jpg").exists())
        assertTrue(ocean.waterLayer.isInitialized)
        assertEquals(WaterLayer.State.LIQUID, ocean.waterLayer.state)
        assertNotNull(ocean.soundFile)
        // The sound controller is set after loading completes, so the test idles until it appears.
        idleUntil { ocean.waterLayer.soundController != null }
        assertNotNull("the surf's sounds load from their pack", ocean.waterLayer.soundController)
    }

    @Test
    fun theWaveFramesAskedForAgainWhileLoadingEndLoaded() {
        load("stubs/servers/appdataserver/data")
        val waves = GeometricWaves()
        val frames = File(RuntimeEnvironment.getApplication().filesDir, "appdata/water/anim_0").path
        waves.loadAnimationData(renderer, frames)
        // The same frames are requested a second time while the first request is still loading.
        // After 50 more idle rounds of 20 ms, the waves must still report loaded.
        waves.loadAnimationData(renderer, frames)
        idleUntil { waves.isLoaded }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(waves.isLoaded)
    }

    @Test
    fun aMissingPackEndsThePreloadAndTheOceanStillShows() {
        // An empty folder gives the server no packs; the water layer still initializes, and there
        // is no sound file.
        val ocean = load(File(RuntimeEnvironment.getApplication().cacheDir, "empty").apply { mkdirs() }.path)
        assertTrue(ocean.waterLayer.isInitialized)
        assertNull(ocean.soundFile)
    }

    @Test
    fun windChangesTheMixOfTheSurfSounds() {
        val ocean = load("stubs/servers/appdataserver/data")
        idleUntil { ocean.waterLayer.soundController != null }
        ocean.setPlay(true)
        fun mix(wind: Float): List<Float> {
            model.weather.wind.speed.value = wind
            ocean.context.update()
            shadowOf(Looper.getMainLooper()).idle()
            // Volumes sorted by stream id give the loops in the order they were first played.
            return VillageLandscapeTest.Device.volumes.toSortedMap().values.toList()
        }
        val calm = mix(1f)
        val storm = mix(18f)
        // Three surf loops: in calm air the first is loudest, and in a storm the third is.
        assertEquals(3, calm.size)
        assertTrue("calm: the first loop leads $calm", calm[0] > calm[2])
        assertTrue("storm: the third loop leads $storm", storm[2] > storm[0])
    }

    @Test
    fun winterWithIceChosenFreezesTheWaterAndTakesTheLifeAway() {
        val ocean = load("stubs/servers/appdataserver/data")
        // Ice is chosen through the landscape's custom JSON and applied before the winter moment
        // is set.
        ocean.info.customJson = JsonUtil.parseObject("""{"ice": true}""")
        ocean.info.apply()
        setTime(Calendar.JANUARY, 15, 13)
        ocean.setPlay(true)
        assertEquals(WaterLayer.State.ICE, ocean.waterLayer.state)
        // Frozen water detaches the ocean life part from the display tree.
        assertNull(ocean.oceanLifePart.parent)
    }

    @Test
    fun aTapOnTheWaterStartsARipple() {
        // a device with GL ES 3, which interactive water needs
        renderer.glVersion = 3
        val ocean = load("stubs/servers/appdataserver/data")
        // Interactive water is shown only with the GL version set to 3 before the load.
        assertTrue("interactive water needs GL 3", ocean.waterLayer.showInteractiveWater)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, 270f, 800f), 0L)
        val wake = ocean.waterLayer.interactiveTouch.getNextWakepoint()
        // The test treats an x of -100 as no wake point, so a touch at 270, 800 must give a
        // different x.
        assertTrue("a wake point where the finger is: $wake", wake.x != -100f)
    }
}
