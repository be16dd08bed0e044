package parallax

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchPoint

/** A source of the parallax offset of a landscape: the device tilt, each axis in radians. */
interface ParallaxSource {
    /**
     * Read it again after onChange to get the new offset.
     */
    fun getOffset(): TouchPoint

    /** Dispatched when the offset changes. */
    fun getOnChange(): Signal<Any>
}
