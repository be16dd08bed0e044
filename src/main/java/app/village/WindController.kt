package app.village

import app.sound.PoolSound
import yo.lib.mp.gl.landscape.core.LandscapeContext
import wind.SeasonController

/**
 * The sound of the wind in the village: a loop whose volume follows the wind model's speed,
 * silent in light air, playing while the landscape plays.
 */
class WindController(private val context: LandscapeContext, private val windModel: SeasonController) {
    private val sound: PoolSound? = context.soundManager?.let { PoolSound(it, "yolib/wind_loop") }
    private val onWindChange: (Any?) -> Unit = { update() }

    fun start() {
        windModel.onChange.add(onWindChange)
        update()
    }

    fun setPlay(play: Boolean) {
        sound?.setPlay(play)
    }

    fun dispose() {
        windModel.onChange.remove(onWindChange)
        sound?.dispose()
    }

    private fun update() {
        val sound = sound ?: return
        val speed = windModel.speed
        sound.isAudible = speed > CALM
        sound.volume = minOf(1f, speed / GALE)
    }

    companion object {
        /** Metres a second below which the wind is not heard. */
        private const val CALM = 2f
        private const val GALE = 15f
    }
}
