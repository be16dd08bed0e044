package horses

import animation.MovieClip
import timer.DelayTimer

/**
 * A horse of the village: it grazes, or walks (an animation with "walk" in its name) along its
 * area while it plays, turning round at the area's ends.
 */
class Horse(val view: MovieClip, private val area: HorseArea) {
    /**
     * Ticks every 50 ms, and each tick moves the horse one step.
     */
    private val timer = DelayTimer(50)
    private var finished = false

    init {
        timer.onTick.add { walk() }
    }

    val isWalking: Boolean
        get() = !finished && view.animator().name?.contains("walk") == true

    fun setPlay(play: Boolean) {
        // The step timer runs only while a walk animation plays, so a grazing horse plays in
        // place.
        timer.setRunning(play && isWalking)
        if (play && !finished) view.animator().play() else view.animator().stop()
    }

    /** Ends the horse's walk: it stands still where it is. */
    fun finish() {
        finished = true
        timer.stop()
        view.animator().stop()
    }

    fun dispose() {
        timer.dispose()
        view.dispose()
    }

    private fun walk() {
        // Drawn facing left: direction 1 walks left, direction 2 right.
        val step = STEP * view.scale * (if (view.direction == 2) 1 else -1)
        view.worldX += step
        if (view.worldX < area.minX) view.direction = 2
        if (view.worldX > area.maxX) view.direction = 1
    }

    companion object {
        private const val STEP = 1.5f
    }
}
