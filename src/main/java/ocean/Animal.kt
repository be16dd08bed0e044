package ocean

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeActor

/** A sea animal that now and then leaps out of the water, splashing. */
class Animal(landscape: Landscape, content: DisplayObject, private val model: Model) : LandscapeActor(landscape, content) {
    /** The kind of animal: its size, 1 for the usual one. */
    class Model(private val scale: Float) {
        /**
         * The three fish of OceanLifePart get 1, 1.5 and 2.
         */
        fun getScale(): Float = scale
    }

    fun getModel(): Model = model
}
