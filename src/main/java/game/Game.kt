package game

import rs.lib.mp.gl.ui.UiControl

/**
 * A game played over the landscape view: added with LandscapeView.addGame, it covers the view,
 * and the view gives it its bounds at each layout.
 */
open class Game : UiControl() {
    init {
        // Every game carries the name "game", whatever its subclass.
        name = "game"
    }

    /** Places the game in the rectangle of the view. */
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        setX(x)
        setY(y)
        setSize(width, height)
    }
}
