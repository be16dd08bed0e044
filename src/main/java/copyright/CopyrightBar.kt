/*
 * Shows a photo credit as a child of the landscape view. The constructor attaches it and
 * subscribes to landscape changes and resizes. update() rereads the author and resizes, and
 * place() pins it to the bottom left. doDispose drops both subscriptions.
 */
package copyright

import app.display.TextField
import app.display.TextStyle
import app.hud.LandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl

/**
 * The credit of the landscape's photo ("© author") at the bottom left of the landscape view, for
 * each landscape the view shows; hidden when the photo has no author.
 */
class CopyrightBar(private val view: LandscapeView) : UiControl() {
    private val txt = TextField(TextStyle(11f))

    private val landscapeListener = EventListener<Event> { update() }
    private val resizeListener: (Any?) -> Unit = { place() }

    init {
        name = "copyrightBar"
        buttonMode = false
        setInteractive(false)
        txt.setAlpha(0.6f)
        addChild(txt)
        view.addChild(this)
        view.getLandscapeHost().onLandscapeChange.add(landscapeListener)
        view.onResize.add(resizeListener)
        // Runs at once so an already loaded landscape gets its credit.
        update()
    }

    private fun update() {
        val host = view.getLandscapeHost()
        // Null when no landscape is loaded, which hides the bar.
        val author = if (host.hasLandscape()) host.getLandscape().getInfo().manifest.defaultView.photoAuthor else null
        setVisible(!author.isNullOrEmpty())
        txt.setText(if (author.isNullOrEmpty()) "" else "© $author")
        // The bar's size follows the text.
        setSizeInternal(txt.getWidth(), txt.getHeight(), false)
        place()
    }

    private fun place() {
        // The margin is half the text height: for 14 px text, x is 7 and y is view height minus
        // 21.
        val margin = txt.getHeight() / 2f
        setX(margin)
        setY(view.getHeight() - txt.getHeight() - margin)
    }

    override fun doDispose() {
        view.getLandscapeHost().onLandscapeChange.remove(landscapeListener)
        view.onResize.remove(resizeListener)
        super.doDispose()
    }
}
