/*
 * Plays three pooled ocean loops and cross-fades their volumes according to the wind speed in the
 * landscape model. The constructor creates every loop silent, and doPlay and doRun pass the play
 * and run flags on to all three loops. While both flags are true, a listener on the landscape
 * stage recomputes the mix on each context change; otherwise it is removed. The companion object
 * builds the disk task that loads the three files into a sound sprite pool, and the task that
 * downloads their pack.
 */
package yo.lib.gl.effects.water.real

import kotlin.math.abs
import kotlin.math.pow

import yo.lib.mp.gl.landscape.core.LandscapeContext

import app.sound.Playable
import app.sound.SoundBase
import app.sound.SoundEffect
import app.sound.SoundFactory
import app.sound.SpriteFactory

import rs.lib.mp.event.DataEvent
import rs.lib.mp.file.RsFile
import rs.lib.mp.file.PackDownloadTask
import rs.lib.mp.pixi.SoundSpriteLoadTask

import math.MathUtils
import core.Dispatcher

/**
 * map must contain the keys ocean1.ogg, ocean2.ogg and ocean3.ogg, or getValue throws
 * NoSuchElementException; each value picks that loop's entry in pool.
 */
class OceanSoundController(val landscapeContext: LandscapeContext, val pool: SoundEffect, val map: Map<String, Int>): Playable(landscapeContext.soundManager) {
    private val loop1: SoundBase
    private val loop2: SoundBase
    private val loop3: SoundBase


    init {
        loop1 = SoundFactory.createPooled(soundManager, pool, map.getValue("ocean1.ogg"))
        loop2 = SoundFactory.createPooled(soundManager, pool, map.getValue("ocean2.ogg"))
        loop3 = SoundFactory.createPooled(soundManager, pool, map.getValue("ocean3.ogg"))

        // Loops stay silent until updateVolume runs, which happens only once the controller is
        // both playing and running.
        loop1.volume = 0f
        loop2.volume = 0f
        loop3.volume = 0f

        loop1.setPlay(isPlay)
        loop2.setPlay(isPlay)
        loop3.setPlay(isPlay)

    }

    override fun doDispose() {
        loop1.dispose()
        loop2.dispose()
        loop3.dispose()
        // The stage listener may still be registered if disposal happens while both flags are
        // true.
        landscapeContext.stage.remove(this::onLandscapeContextChange)
    }

    override fun doPlay(play: Boolean) {
        loop1.setPlay(play)
        loop2.setPlay(play)
        loop3.setPlay(play)
        updateStageListener()
        // The volume is set right away, because the stage listener only reacts to later changes.
        if (play && isRun) {
            updateVolume()
        }
    }

    override fun doRun(run: Boolean) {
        loop1.setRun(run)
        loop2.setRun(run)
        loop3.setRun(run)
        if (run && isPlay) {
            updateVolume()
        }
        updateStageListener()
    }

    fun onLandscapeContextChange(e: DataEvent) {
        updateVolume()
    }

    fun updateStageListener() {
        val needsListener = isRun && isPlay
        // Returns when the registration already matches the need, so the same bound reference is
        // never added twice or removed when absent.
        if (needsListener == landscapeContext.stage.has(this::onLandscapeContextChange)) return

        if (needsListener) {
            landscapeContext.stage.add(this::onLandscapeContextChange)
        } else {
            landscapeContext.stage.remove(this::onLandscapeContextChange)
        }
    }

    // Mixes the three ocean loops according to the normalized wind speed
    fun updateVolume() {
        val model = landscapeContext.model
        val windModel = model.weather.wind
        // With no wind speed provided, value stays 0 and the mix is the same as in dead calm.
        var value = 0f
        if (windModel.speed.isProvided()) {
            value = WaterLayer.normalizeWindSpeed(windModel.speed.value).toFloat()
        }
        // Example: value 0 gives calm 0 and dead 1, so only loop1 sounds; value 1 gives calm 0 and
        // dead 0, so only loop3 sounds, at volume 1.
        value = value.pow(1.5f)
        var calm = 1 - abs(value - 0.5f) * 2
        var dead = 1 - value
        dead *= (1 - calm * 0.8f) * 1

        // The wave factor never drops below 0.5, so loop1 gets at least half of dead * 0.2.
        loop1.volume = dead * 0.2f * Math.max(MathUtils.wave(10f * value), 0.5f)
        loop2.volume = calm * 0.8f * 0.3f
        loop3.volume = value * (1 - calm * 0.8f) * 1
    }

    companion object {
        fun markFileUsage() {
            // Must be called on the main thread; assertThread enforces this.
            Dispatcher.main().assertThread()
            yo.lib.mp.model.YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 604800000L)
        }

        fun createDiskLoadTask(landscapeContext: LandscapeContext, dir: RsFile): SoundSpriteLoadTask {
            val soundManager = checkNotNull(landscapeContext.soundManager)
            val pool = SoundFactory.createPool(soundManager)
            val task = SpriteFactory.createSprite(pool, dir, arrayOf("ocean1.ogg", "ocean2.ogg", "ocean3.ogg"))
            // Usage is marked when the load starts, which must happen on the main thread.
            task.onStartSignal.listen {
                markFileUsage()
            }
            return task
        }

        fun createDownloadTask(): PackDownloadTask {
                return PackDownloadTask("ocean_sound_pack", 0, "https://appdata.skyapp.example/water", "appdata/water")
        }
    }
}
