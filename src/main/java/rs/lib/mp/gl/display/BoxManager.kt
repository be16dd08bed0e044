package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlStage

/**
 * The stage's layout queue: display objects whose layout is out of date wait here, and
 * [validate] lays them out before the next frame, which it asks the renderer for.
 */
class BoxManager(private val stage: GlStage) {
    private val invalid = LinkedHashSet<DisplayObject>()

    fun invalidate(dob: DisplayObject) {
        // The renderer is asked only when the queue goes from empty to one. Later additions wait
        // for the same frame.
        if (invalid.add(dob) && invalid.size == 1) stage.renderer.invalidate()
    }

    /** Lays out the waiting objects, and those their layout invalidates in turn. */
    fun validate() {
        // The set is reread each pass, so objects invalidated during validation are laid out in
        // this same pass.
        while (invalid.isNotEmpty()) {
            val dob = invalid.first()
            invalid.remove(dob)
            // An object that has left this stage since it queued is dropped unlaid.
            if (dob.stage === stage) dob.validate()
        }
    }

    fun dispose() {
        invalid.clear()
    }
}
