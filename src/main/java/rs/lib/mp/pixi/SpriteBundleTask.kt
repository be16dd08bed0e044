package rs.lib.mp.pixi

import rs.lib.mp.task.CompositeTask

/** A task that makes a sprite tree: a texture and the display objects built on it. */
abstract class SpriteBundleTask : CompositeTask() {
    var spriteTree: SpriteTree? = null
        protected set

    /**
     * Disposes the sprite tree it made, so anyone who kept spriteTree must not use it afterwards.
     */
    override fun dispose() {
        spriteTree?.dispose()
        spriteTree = null
        super.dispose()
    }
}
