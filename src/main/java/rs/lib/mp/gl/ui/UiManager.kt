package rs.lib.mp.gl.ui

import rs.lib.mp.pixi.GlStage

/** The stage's user interface: its controls are made and styled through it. */
open class UiManager(val stage: GlStage) {
    var isDisposed = false
        private set

    open fun dispose() {
        isDisposed = true
    }
}
