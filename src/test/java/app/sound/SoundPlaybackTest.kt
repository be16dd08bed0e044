/*
 * Tests a SoundPool-backed sound layer against DevicePool, a Robolectric shadow that records each
 * play and keeps the set of paused streams. After each PoolSoundManager call the tests drain the
 * Dispatcher thread through onDispatcher, which also idles the main looper before the test reads
 * what the device recorded. A load completes only when a test calls DevicePool.loaded on the
 * dispatcher thread, so the tests can check what happens before and after it. PoolSound is driven
 * directly from the test thread, and StreamSound goes through ShadowMediaPlayer rather than the
 * pool.
 */
package app.sound

import android.media.SoundPool
import android.os.Looper
import core.AppContext
import core.Dispatcher
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.util.DataSource

/**
 * Sounds played through SoundPool. The audio device is Robolectric's SoundPool shadow, which reads
 * no file: a load of an asset that the test build lacks gives sample id 0, and [DevicePool] reports
 * its loads as done, as the device does, and records the plays and the paused streams.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SoundPlaybackTest.DevicePool::class])
class SoundPlaybackTest {
    @Implements(SoundPool::class)
    class DevicePool : ShadowSoundPool() {
        /**
         * Holds the listener the code under test registers. It must be set before loaded is
         * called, or the !! throws.
         */
        private var loadListener: SoundPool.OnLoadCompleteListener? = null
        /**
         * Holds one Playback per _play call, in call order, so tests can check both the count and
         * the arguments.
         */
        val plays = ArrayList<Playback>()
        /**
         * Holds the stream ids that are paused and not yet resumed. Because it is a set, pausing
         * one stream twice still counts once.
         */
        val paused = HashSet<Int>()
        var released = false

        /**
         * Reports sampleId as loaded with status 0, which SoundPool uses for success, as the
         * device would when a load ends.
         */
        fun loaded(pool: SoundPool, sampleId: Int) = loadListener!!.onLoadComplete(pool, sampleId, 0)

        @Implementation
        override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
            loadListener = listener
        }

        /**
         * Records the call before delegating, so the stream id the caller gets is whatever
         * ShadowSoundPool returns.
         */
        override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float): Int {
            plays.add(Playback(soundID, leftVolume, rightVolume, priority, loop, rate))
            return super._play(soundID, leftVolume, rightVolume, priority, loop, rate)
        }

        /**
         * Only records the stream. Resume removes it again, which is how the loop test sees a
         * pause followed by a resume.
         */
        @Implementation
        protected fun pause(streamId: Int) {
            paused.add(streamId)
        }

        @Implementation
        protected fun resume(streamId: Int) {
            paused.remove(streamId)
        }

        /**
         * Marks the pool as released and does nothing else, so tests can assert whether disposing
         * something freed the shared pool.
         */
        @Implementation
        protected fun release() {
            released = true
        }
    }

    /**
     * JUnit makes a new test instance for each method, so every test starts with its own
     * SoundManager.
     */
    private val manager = SoundManager("sounds")

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun playPlaysAnAssetThroughTheSoundPool() {
        val pool = PoolSoundManager(manager)
        pool.play("yolib/tire_screech_1", 0.2f, 0f, 0)
        onDispatcher()
        val device = Shadow.extract<DevicePool>(pool.native)
        // The first play has only asked for the asset, and no load completion has been reported
        // yet, so nothing may reach the device.
        assertTrue("played before its load finished", device.plays.isEmpty())

        onDispatcher { device.loaded(pool.native, 0) }
        pool.play("yolib/tire_screech_1", 0.2f, 0f, 0)
        onDispatcher()
        // centre pan gives each side half of the volume; the second play reuses the loaded sample
        assertEquals(listOf(0, 0), device.plays.map { it.soundId })
        // Two plays are expected although only one call came after the load, so the earlier call
        // was kept and played once sample 0 loaded. With volume 0.2 and pan 0, each side gets 0.2
        // × 0.5 = 0.1.
        assertEquals(0.1f, device.plays[0].leftVolume, 1e-6f)
        assertEquals(0.1f, device.plays[0].rightVolume, 1e-6f)
    }

    @Test
    fun playPlaysNothingWhileTheVolumeIsZeroOrThePoolIsDisabled() {
        manager.volume = 0f
        val pool = PoolSoundManager(manager)
        pool.play("yolib/tire_screech_1", 1f, 0f, 0)
        onDispatcher()
        val device = Shadow.extract<DevicePool>(pool.native)
        onDispatcher { device.loaded(pool.native, 0) }
        // The load has completed, so an empty list here shows that the zero volume blocked the
        // play, not a pending load.
        assertTrue("played at volume 0", device.plays.isEmpty())

        // Both changes go through the dispatcher, so they take effect in order with the pool's
        // queued work before the next play.
        onDispatcher {
            manager.volume = 1f
            pool.isEnabled = false
        }
        pool.play("yolib/tire_screech_1", 1f, 0f, 0)
        onDispatcher()
        assertTrue("played while disabled", device.plays.isEmpty())

        onDispatcher { pool.isEnabled = true }
        pool.play("yolib/tire_screech_1", 1f, 0f, 0)
        onDispatcher()
        // Exactly one play is expected, so the calls made at volume 0 or while disabled were
        // dropped, not queued for later.
        assertEquals(1, device.plays.size)
    }

    @Test
    fun poolSoundLoopStartsWhenSetPlayingAndPausesWhenNot() {
        val pool = PoolSoundManager(manager)
        onDispatcher()
        val device = Shadow.extract<DevicePool>(pool.native)
        val loop = PoolSound(manager, pool, 7)
        loop.pan = 0f
        loop.volume = 1f

        // setPlay acts at once on the test thread, so the device sees the play without the
        // dispatcher being drained.
        loop.setPlay(true)
        assertEquals(1, device.plays.size)
        assertEquals(7, device.plays[0].soundId)
        assertEquals("a loop repeats forever", -1, device.plays[0].loop)
        assertEquals(1, device.plays[0].priority)
        // Unlike PoolSoundManager.play, pan 0 here is expected to give the left side the full
        // volume of 1.
        assertEquals(1f, device.plays[0].leftVolume, 1e-6f)

        loop.setPlay(false)
        assertEquals(1, device.paused.size)

        // playing again resumes the paused stream rather than starting another
        loop.setPlay(true)
        assertTrue(device.paused.isEmpty())
        assertEquals(1, device.plays.size)

        // the pool is the manager's, which outlives the loop
        loop.dispose()
        assertFalse(device.released)
    }

    @Test
    fun aStreamSoundIsCentredByDefaultAndPansFullyLeft() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Captures each MediaPlayer's shadow as it is created, so players[0] is the one
        // StreamSound makes.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // Registers the path with a 1000 ms duration and no preparation delay, so the shadow
        // player can open and prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/surf.mp3"), ShadowMediaPlayer.MediaInfo(1000, 0))
        val sound = StreamSound(manager, "/sdcard/surf.mp3")
        sound.loader.start()
        shadowOf(Looper.getMainLooper()).idle()
        sound.volume = 0.5f
        assertEquals(0.5f, players[0].leftVolume, 1e-6f)
        assertEquals(0.5f, players[0].rightVolume, 1e-6f)
        // At the centre each side gets the volume, 0.5. Fully left sends twice that, 1, to the
        // left side and 0 to the right.
        sound.pan = -1f
        assertEquals(1f, players[0].leftVolume, 1e-6f)
        assertEquals(0f, players[0].rightVolume, 1e-6f)
    }

    /** Runs [action] on the dispatcher thread after what was posted there before, and waits for both threads to be idle. */
    private fun onDispatcher(action: () -> Unit = {}) {
        // This is written on the dispatcher thread, and the latch's await orders the later read
        // after that write.
        var error: Throwable? = null
        val done = CountDownLatch(1)
        Dispatcher.thread.post {
            try {
                action()
            } catch (e: Throwable) {
                error = e
            } finally {
                done.countDown()
            }
        }
        // Fails after 10 seconds rather than hanging if the dispatcher never runs the task.
        assertTrue("dispatcher thread stuck", done.await(10, TimeUnit.SECONDS))
        error?.let { throw it }
        // Runs whatever the dispatcher work posted to the main looper, so its results are visible
        // to the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
