/*
 * Runs the village landscape inside LandscapeTestBase with SoundPool replaced by the Device
 * shadow. The tests check that parts sit on named children of the view, and that they follow
 * season, night and wind. They also cover play and pause, ambience sounds that depend on volume,
 * and shadow and water parts added after loading. Device keeps its counters and recordings in a
 * companion object, so they are shared by every SoundPool in the process and outlive each test.
 * setUpVillage resets the play list and the id counter before each load. Weather values are
 * changed on the shared model and take effect through context.update.
 */
package app.village

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import app.landscape.LandscapeTestBase
import app.sound.SoundManager
import yo.lib.mp.gl.landscape.core.LandscapeContext
import horses.Horse
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import yo.lib.mp.model.options.SoundOptions
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart
import yo.lib.gl.stage.landscape.parts.ShadowPart
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.mp.gl.core.CoreStage
import app.texture.GlTexture
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.landscape.LandscapeConstantKt

/**
 * The default landscape, the village, loaded by its id on the weather of Oxford. The audio device
 * is [Device]: SoundPool's shadow, loading each sample at once and recording what plays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VillageLandscapeTest.Device::class])
class VillageLandscapeTest : LandscapeTestBase(LandscapeConstantKt.ID_LANDSCAPE_DEFAULT) {
    @Implements(SoundPool::class)
    class Device : ShadowSoundPool() {
        /**
         * Held per shadow, so a completed load is reported to the listener of the pool that loaded
         * the sample.
         */
        private var listener: SoundPool.OnLoadCompleteListener? = null

        @Implementation
        override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
            this.listener = listener
        }

        @Implementation
        protected fun load(afd: AssetFileDescriptor?, priority: Int): Int {
            // Sample ids count up from 1 across all pools, because lastId lives in the companion;
            // setUpVillage resets it to 0.
            val id = ++lastId
            val pool = realObject as SoundPool
            // Completion is posted to the main looper instead of being called inline, so the
            // listener fires only when the test idles the looper. A status of 0 reports success.
            Handler(Looper.getMainLooper()).post { listener?.onLoadComplete(pool, id, 0) }
            return id
        }

        @Implementation
        override fun load(path: String?, priority: Int): Int = load(null as AssetFileDescriptor?, priority)

        /**
         * Overrides the shadow's play hook. Each play is recorded by sample id, and the stream id
         * is the number of plays so far, so the first stream is 1 and the second is 2.
         */
        override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float): Int {
            plays.add(soundID)
            val stream = plays.size
            // Both channel volumes are stored as one sum per stream; for example, 0.5 left and 0.5
            // right are stored as 1.0.
            volumes[stream] = leftVolume + rightVolume
            return stream
        }

        @Implementation
        protected fun setVolume(streamID: Int, leftVolume: Float, rightVolume: Float) {
            // A later volume change overwrites the stream's entry, so the map holds the last mix
            // that was set.
            volumes[streamID] = leftVolume + rightVolume
        }

        @org.robolectric.annotation.RealObject
        lateinit var realObject: Any

        /**
         * Kept static so the tests can read plays and volumes without reaching a shadow instance.
         * volumes is not cleared here; OceanLandscapeTest clears it in its own setup.
         */
        companion object {
            var lastId = 0
            val plays = ArrayList<Int>()
            /** The volume of each stream, left and right together. */
            val volumes = HashMap<Int, Float>()
        }
    }

    @Before
    fun setUpVillage() {
        Device.plays.clear()
        Device.lastId = 0
        // The sound manager takes the current option volume before load, so the landscape is built
        // with that volume.
        context.soundManager.volume = SoundOptions.volume
        load()
    }

    @After
    fun tearDownVillage() {
        // SoundOptions.volume is global, and the ambience test sets it to 0, so the default VOLUME
        // is restored after every test.
        SoundOptions.volume = SoundOptions.VOLUME
    }

    @Test
    fun theVillageLoadsByItsIdWithItsPartsOnTheirNamedChildren() {
        val landscape = landscape!!
        assertTrue(landscape is VillageLandscape)
        val content = landscape.view.content
        // For each name, the child found under that name must be the same object as that part's
        // display object. The name doubles as the assertion message.
        for (name in listOf("house_mc", "trees_mc", "ground_mc", "horses", "snowman", "balloons", "garland_mc")) {
            assertEquals(name, content.getChildByNameOrNull(name), part(name).dob)
        }
        assertEquals(2, (part("horses").dob as DisplayObjectContainer).children.size)
        // The foreground arrives separately, so the test idles until its container holds a child
        // named foreground before looking inside it.
        idleUntil { part("foreground").container.getChildByNameOrNull("foreground") != null }
        val plants = content.getChildByNameOrNull("foreground") as DisplayObjectContainer
        assertNotNull("the foreground comes from its own bundle", plants.getChildByNameOrNull("burdocks_mc"))
    }

    @Test
    fun aLandscapeIdWithNoNativeLandscapeLoadsTheDefaultOne() {
        // Only the task's info is checked: the unknown id must resolve to the default landscape
        // id, and nothing is loaded.
        val task = LandscapeLoadTask(renderer, context, "com.example.unknown")
        assertEquals(LandscapeConstantKt.ID_LANDSCAPE_DEFAULT, task.info.id)
    }

    @Test
    fun nightWinterAndWindReachTheParts() {
        setTime(Calendar.JULY, 1, 13)
        assertFalse(context.light.isOn)
        assertFalse(child("house_mc", "light_mc").isVisible)
        assertFalse(child("ground_mc", "snow_mc").isVisible)
        assertFalse(part("snowman").dob!!.isVisible)
        // The first colour-transform entry by day is kept as the reference that the night value is
        // compared against.
        val dayColor = part("trees_mc").dob!!.colorTransform[0]

        // A winter moment when the light is on: lights, snow, the snowman and the New Year tree
        // must all show.
        setTime(Calendar.JANUARY, 5, 1)
        assertTrue(context.light.isOn)
        assertTrue(child("house_mc", "light_mc").isVisible)
        assertTrue("night darkens the trees", part("trees_mc").dob!!.colorTransform[0] < dayColor)
        assertTrue(child("ground_mc", "snow_mc").isVisible)
        assertTrue(child("trees_mc", "snow_mc").isVisible)
        assertTrue(part("snowman").dob!!.isVisible)
        assertTrue("New Year", part("newyearTree").dob!!.isVisible)

        val tree = child("singleTreeContainer_mc", "tree_mc")
        model.weather.wind.speed.value = 0f
        context.update()
        // A wind speed of 0 must leave the single tree exactly upright, and 15 must tilt it;
        // context.update applies each speed before the rotation is read.
        assertEquals(0f, tree.rotation, 0f)
        model.weather.wind.speed.value = 15f
        context.update()
        assertNotEquals(0f, tree.rotation, 0f)
    }

    @Test
    fun playAndPauseReachTheParts() {
        val landscape = landscape!!
        val horses = part("horses") as HorseHostPart
        // The horse whose animator name contains walk is the one expected to move.
        val walker = (horses.dob as DisplayObjectContainer).children.map { it as animation.MovieClip }
            .first { it.animator().name!!.contains("walk") }
        landscape.setPlay(true)
        assertTrue(walker.animator().isPlaying)
        val x = walker.worldX
        // 200 ms of main-looper time advance the animation, so the walker's world x must change.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertNotEquals("a walking horse walks", x, walker.worldX, 0f)
        landscape.setPlay(false)
        assertFalse(walker.animator().isPlaying)
    }

    @Test
    fun theAmbienceLoopsPlayThroughSoundPoolWhenSoundIsOnAndNoneWhenOff() {
        setTime(Calendar.JULY, 1, 13)
        landscape!!.setPlay(true)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals("the day loop alone: no crickets by day, no wind at a moment with no weather", 1, Device.plays.size)

        landscape!!.dispose()
        Device.plays.clear()
        SoundOptions.volume = 0f
        // The first landscape is disposed and a new context is built with a muted sound manager.
        // The second load therefore starts silent, with no Ambient part and nothing played.
        context = LandscapeContext(model, SoundManager("sound").also { it.volume = SoundOptions.volume })
        val landscape = load()
        landscape.setPlay(true)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        // Ambient parts are looked for among the children of the first child of the part root.
        assertTrue(landscape.view.parts.children[0].children.none { it is Ambient })
        assertTrue(Device.plays.isEmpty())
    }

    @Test
    fun aShadowFadesOutAsTheLightDarkens() {
        val shadow = ShadowPart("house_mc", 700f)
        landscape!!.view.parts.add(shadow)
        setTime(Calendar.JULY, 1, 13)
        // The added shadow's alpha follows the light: 0.72 in full daylight, to within 1e-4, and
        // exactly 0 at night.
        assertEquals("full daylight", 0.72f, shadow.dob!!.alpha, 1e-4f)
        setTime(Calendar.JULY, 1, 1)
        assertEquals("night", 0f, shadow.dob!!.alpha, 0f)
    }

    @Test
    fun waterFreezesItsReflectionCalmsInTheWindAndTheDebugCommandHidesIt() {
        val water = AnimatedWaterPart()
        landscape!!.view.parts.add(water)
        // Sets temperature and wind, applies them, and returns the fourth colour-transform entry
        // of the reflection, which the assertions treat as its alpha.
        fun reflectionAlpha(temperature: Float, wind: Float): Float {
            model.weather.temperature.value = temperature
            model.weather.wind.speed.value = wind
            context.update()
            return water.water.reflection.colorTransform[3]
        }
        // The reflection's alpha is 1 in calm water, 0 at a wind of 12, and 0.2 once the water
        // freezes at -10, even in the same wind.
        assertEquals("calm", 1f, reflectionAlpha(10f, 2f), 1e-4f)
        assertEquals("windy", 0f, reflectionAlpha(12f, 12f), 1e-4f)
        assertEquals("frozen", 0.2f, reflectionAlpha(-10f, 12f), 1e-4f)

        // The debug command is run by name and hides the water.
        landscape!!.runCommand("waterSwitchVisible")
        assertFalse(water.water.isVisible)
    }

    @Test
    fun wavesShowUntilTheWaterFreezes() {
        // The subclass builds a WaveSheet named waves_mc from the stage's wave texture, so the
        // part has waves for the test to read.
        val water = object : AnimatedWaterPart() {
            override fun doInitWater() {
                val texture = (stage as CoreStage).coreTexturesRepo.waveTextureTask.requireTexture() as GlTexture
                getWater().addChild(WaveSheet(texture).also { it.name = "waves_mc" })
            }
        }
        landscape!!.view.parts.add(water)
        fun wavesAt(temperature: Float, wind: Float): Boolean {
            model.weather.temperature.value = temperature
            model.weather.wind.speed.value = wind
            context.update()
            return water.water.waveSheet.isVisible
        }
        // At 0° the water stays liquid and the waves show; at -5° it freezes and they hide.
        assertTrue("liquid at 0°", wavesAt(0f, 2f))
        assertFalse("ice at -5°", wavesAt(-5f, 3f))
    }
}
