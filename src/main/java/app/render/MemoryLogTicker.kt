/*
 * Render ticker that, in debug builds with bitmap logging on, posts a dump of BitmapLoader state
 * to the main dispatcher every 200 ticks.
 */
package app.render

import rs.lib.mp.pixi.RenderTicker
import rs.lib.mp.pixi.Renderer
import core.DevFlags
import core.Dispatcher
import core.Logger
import app.bitmap.BitmapLoader

class MemoryLogTicker(renderer: Renderer) : RenderTicker(renderer) {
  companion object {
    /**
     * Shared by every instance. It starts at 0, so the first logging tick already posts, and it
     * advances only while logging is on.
     */
    private var frameCounter = 0
  }

  override fun tick() {
    if (!DevFlags.isDebug) return
    if (BitmapLoader.logEnabled) {
      // Log the bitmap state once every 200 ticks
      if (frameCounter % 200 == 0) {
        Dispatcher.main().post(BitmapLogAction)
      }
      frameCounter++
    }
  }

  private object BitmapLogAction: Function0<Unit> {
    override operator fun invoke() {
      Logger.log("""
    BitmapManager...
    ${BitmapLoader.dumpState()}
    """.trimIndent())
    }
  }
}
