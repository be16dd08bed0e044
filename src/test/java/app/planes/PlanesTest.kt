/*
 * Loads the airport landscape through LandscapeLoadTask onto a GlStageRenderer whose GL calls go
 * to a GL10 proxy that does nothing. The weather comes from a local WeatherServer, and the test
 * watches the planes and cars move in real time. setUp has to run in order: first the weather and
 * the location, because the load takes the MomentModel; then the surface calls; then the load;
 * then the stage. The Pool shadow puts every sound played into a shared list, which the plane test
 * counts. idleUntil runs the main looper and real sleeps together, and stops after ten seconds.
 */
package app.planes

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import app.render.GlStageRenderer
import app.sound.SoundManager
import core.AppContext
import core.Logger
import font.FontManager
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import landscapeinfo.NativeLandscapeInfoLoader
import yo.lib.mp.gl.landscape.core.LandscapeContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSoundPool
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer
import weatherserver.WeatherServer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.server.YoServer

/** The airport's planes and cars, on the airport loaded by its id, with the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlanesTest.Pool::class])
class PlanesTest {
    /** The device's sound pool: loads at once and tells so on the thread that made the pool, as Android does. */
    @Implements(SoundPool::class)
    class Pool : ShadowSoundPool() {
        /**
         * Null until the code under test registers a listener; until then the callback that load
         * posts does nothing.
         */
        private var listener: SoundPool.OnLoadCompleteListener? = null
        /**
         * The looper of the thread that builds the pool, or the main looper when that thread has
         * none.
         */
        private val looper = Looper.myLooper() ?: Looper.getMainLooper()

        @RealObject
        lateinit var realObject: Any

        @Implementation
        override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
            this.listener = listener
        }

        @Implementation
        protected fun load(afd: AssetFileDescriptor?, priority: Int): Int {
            // Ids start at 1 and keep rising across pools and tests, because lastId is in the
            // companion and is never reset. The listener is given status 0.
            val id = ++lastId
            // Because the callback is posted, the load completes only when the looper runs, for
            // example inside idleUntil.
            Handler(looper).post { listener?.onLoadComplete(realObject as SoundPool, id, 0) }
            return id
        }

        /**
         * Records the sound id and returns the list size as the stream id: the first play gets 1,
         * the second gets 2.
         */
        override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float): Int {
            plays.add(soundID)
            return plays.size
        }

        companion object {
            var lastId = 0
            /**
             * One list shared by all pools. setUp clears it, so each test counts only its own
             * plays.
             */
            val plays = java.util.Collections.synchronizedList(ArrayList<Int>())
        }
    }

    private lateinit var weather: WeatherServer
    private lateinit var renderer: GlStageRenderer
    private lateinit var airport: Landscape
    private lateinit var root: RunawayRoot

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.init(app)
        Pool.plays.clear()
        weather = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        // Set before the location is selected, so the weather request goes to the local server.
        YoServer.weatherUrl = weather.url
        NativeLandscapeInfoLoader.load()
        val location = Location(LocationManager())
        val model = MomentModel(location)
        location.select("gn:2640729")
        // Waits up to idleUntil's limit for the weather; the load below is built on this same
        // model.
        idleUntil { model.weather.have }
        val view = GLSurfaceView(app)
        view.setEGLContextClientVersion(2)
        renderer = GlStageRenderer("test", view, object : GlStage.StageFactory {
            override fun create(renderer: Renderer): GlStage = object : GlStage(renderer) {
                override fun doCreateFontManager() = FontManager()
            }
        })
        view.setRenderer(renderer)
        // Any call on this GL10 returns null and does nothing, so the surface callbacks run
        // without a GL context.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        // The stage is laid out at 540 by 876.
        renderer.onSurfaceChanged(gl, 540, 876)
        val task = LandscapeLoadTask(renderer, LandscapeContext(model, SoundManager("sound")), "com.yowindow.airport")
        task.start()
        idleUntil { task.isFinished }
        // If the landscape is null, setUp fails and the message carries the task's error. The cast
        // requires the result to be a Landscape.
        airport = checkNotNull(task.landscape) { "" + task.error } as Landscape
        renderer.getStage().addChild(airport)
        airport.setPlay(true)
        // find takes RunawayRoot as its type from the type of root, and searches the parts under
        // airport.view.parts.
        root = checkNotNull(find(airport.view.parts)) { "the airport has no runway" }
        // planes move 20 times faster than the clock
        Logger.timeScale = 0.05f
    }

    @After
    fun tearDown() {
        // Reset because timeScale is shared state that outlives the test.
        Logger.timeScale = 1f
        weather.stop()
    }

    /** Runs the main looper in real time, the phases' clock, until done. */
    private fun idleUntil(done: () -> Boolean) {
        // At most ten seconds of wall time. On timeout the loop ends quietly, so the assertion
        // after each call is what fails.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 16 ms and sleeps 5 ms of real time, so work timed
            // by the real clock also moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
    }

    /** The first part of the type under the part. */
    private inline fun <reified T : LandscapePart> find(part: LandscapePart): T? = all(part).filterIsInstance<T>().firstOrNull()

    /**
     * Visits the parent before its children, depth first, so find's firstOrNull returns the first
     * match in that order.
     */
    private fun all(part: LandscapePart): List<LandscapePart> = listOf(part) + part.children.flatMap { all(it) }

    @Test
    fun aPlaneTakesOffAndTheNextLandsThroughTheirPhasesWithTheirSounds() {
        val planes = root.planes
        // Waits for the planes' sprites to load before any plane is launched.
        idleUntil { planes.spriteTree != null }
        val runway = planes.runway

        val first = planes.launchPlane(runway, "Boing1")
        val takeoff = first.actor
        // A take-off starts at worldY 0, and the climb makes worldY negative, so y grows downward.
        assertEquals("it runs on the runway", 0f, takeoff.worldY)
        idleUntil { takeoff.worldY < 0f }
        assertTrue("it climbs, nose up", takeoff.rotation != 0f)
        assertTrue("the jet plays", Pool.plays.isNotEmpty())
        idleUntil { first.parent == null }
        assertFalse("it has flown away", runway.children.contains(first))

        // The count is taken here, so the screech is told apart from the first plane's sounds.
        val playsBefore = Pool.plays.size
        val second = planes.launchPlane(runway, "elParaguas")
        val landing = second.actor
        // A landing starts above the ground, with worldY less than groundY.
        assertTrue("it comes in high", landing.worldY < runway.groundY)
        // Waits for worldY to equal groundY exactly.
        idleUntil { landing.worldY == runway.groundY }
        idleUntil { Pool.plays.size > playsBefore }
        assertTrue("the tires screech at touchdown", Pool.plays.size > playsBefore)
        idleUntil { second.parent == null }
        assertFalse("it has taxied off", runway.children.contains(second))
    }

    @Test
    fun carsRunOnTheRunwayWhilePlaying() {
        val cars = checkNotNull(find<CarsPart>(root))
        // The first CarActorPart among the direct children of the cars part.
        val car = cars.children.filterIsInstance<CarActorPart>().first().carActor
        assertNotNull(car.getChildByNameOrNull("beaconLight_mc"))
        val x = car.worldX
        idleUntil { car.worldX != x }
        // The sign of vx gives the expected direction: with a positive vx, worldX must grow.
        assertTrue("it drives its way", if (car.vx > 0) car.worldX > x else car.worldX < x)

        airport.setPlay(false)
        // Runs the pending work, so the pause has taken effect before the position is read.
        shadowOf(Looper.getMainLooper()).idle()
        val stopped = car.worldX
        // Half a second of looper time, during which worldX must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("it waits while the landscape is paused", stopped, car.worldX)
    }
}
