package baseview

import app.display.TextField
import app.display.TextStyle
import locale.FeatureFlags
import rs.lib.mp.gl.ui.UiControl

/**
 * The tutorial hint under the HUD ("Swipe up to hide the weather"), shown while the HUD's tutorial
 * is not complete.
 */
class TutorialController(private val hud: HudContainer) {
    private var view: UiControl? = null
    private var txt: TextField? = null
    private val tutorialListener: (Any?) -> Unit = { update() }

    /** The hint's view, made on the first call. */
    fun requestView(): UiControl {
        // Later calls return the same view, so the listener below is added once.
        view?.let { return it }
        val v = UiControl()
        v.name = "tutorial"
        v.buttonMode = false
        v.setInteractive(false)
        val t = TextField(TextStyle(16f))
        t.setText(FeatureFlags.translate("Swipe up to hide the weather"))
        v.addChild(t)
        txt = t
        view = v
        hud.onTutorialChange.add(tutorialListener)
        update()
        return v
    }

    /** Centres the hint at x, its top at y. */
    fun positionView(x: Int, y: Float) {
        val v = requestView()
        // requestView sets txt together with view, so it is never null here.
        val t = txt!!
        v.setSize(t.getWidth(), t.getHeight())
        // Example: x 200 with a text width of 120 puts the left edge at 140.
        v.setX(x - t.getWidth() / 2f)
        v.setY(y)
    }


    private fun update() {
        view?.setVisible(!hud.isTutorialComplete())
    }
}
