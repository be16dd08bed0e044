package monitor

import yo.lib.mp.gl.landscape.core.LandscapeContext
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button

/**
 * The debug monitor over the landscape (shown by the nano monitor debug option): a line of what the
 * landscape's world is now, the season, the sun's elevation, the wind and whether the lights are on,
 * kept up to date with each change of the context.
 */
class NanoMonitorView(private val context: LandscapeContext) : Button() {
    /**
     * Posted to the view's thread controller, so update runs there rather than on the dispatching
     * thread.
     */
    private val contextListener = EventListener<DataEvent> { threadController.post { update() } }

    init {
        name = "nanoMonitor"
        transparent = true
        setInteractive(false)
        context.onChange.add(contextListener)
        // The first text is shown at once, without waiting for a change.
        update()
    }

    private fun update() {
        // A post that arrives after dispose does nothing.
        if (isDisposed()) return
        val elevation = context.getSunElevation()
        val wind = context.getWindSpeed()
        val text = StringBuilder()
        text.append(context.getSeasonId())
        // String.format uses the default locale, so the decimal separator may be a comma.
        text.append(", sun ").append(if (elevation.isNaN()) "?" else String.format("%.1f°", elevation))
        text.append(", wind ").append(if (wind.isNaN()) "?" else String.format("%.1f m/s", wind))
        text.append(if (context.light.isOn()) ", lights on" else ", lights off")
        setText(text.toString())
    }

    override fun doDispose() {
        context.onChange.remove(contextListener)
        super.doDispose()
    }
}
