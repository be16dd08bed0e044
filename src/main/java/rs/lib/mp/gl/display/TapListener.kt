/*
 * Turns the motion events of one display object into tap callbacks. A down followed by an up, with
 * no dragged move in between, calls the handler with the up event. After a down, the moved flag
 * records any dragged move until the next up. Every event it sees is marked consumed, except the
 * up of a tap when passThrough is true. attach must be called before detach.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TouchPoint

class TapListener {
  private lateinit var target: DisplayObjectContainer
  private lateinit var handler: MotionHandler
  private var startPoint: TouchPoint? = null
  private var moved = false
  private var attached = false

  /**
   * When true, the up event of a tap is left unconsumed.
   */
  var passThrough = true

  private val motionListener: EventListener<RsMotionEvent> = object : EventListener<RsMotionEvent> {
    override fun onEvent(value: RsMotionEvent?) {
      // The cast throws on a null event.
      onMotion(value as RsMotionEvent)
    }
  }

  private fun invokeHandler(event: RsMotionEvent) {
    handler.handle(event)
  }

  private fun onMotion(event: RsMotionEvent) {
    event.consumed = true
    when (event.action) {
      RsMotionEvent.DOWN -> {
        startPoint = TouchPoint(event.x, event.y)
        moved = false
      }
      RsMotionEvent.UP -> {
        startPoint = null
        // A drag ends the gesture with no tap, and the up event stays consumed.
        if (moved) return
        if (this.passThrough) {
          // undo event consume to propagate to parents
          event.consumed = false
        }
        this.invokeHandler(event)
      }
      RsMotionEvent.MOVE -> {
        if (event.isDragged()) {
          moved = true
        }
      }
    }
  }

  fun attach(
    dob: DisplayObjectContainer,
    handler: MotionHandler,
  ) {
    this.target = dob
    dob.onMotion.add(this.motionListener)
    this.handler = handler
    this.attached = true
  }

  fun isAttached(): Boolean = this.attached
  /**
   * Throws if the listener is not attached.
   */
  fun detach() {
    // Calling detach twice, or before attach, throws a RuntimeException.
    if (!this.attached) {
      throw RuntimeException("TapListener is not added yet")
    }
    this.target.onMotion.remove(this.motionListener)
    this.attached = false
  }

  interface MotionHandler {
    fun handle(e: RsMotionEvent)
  }
}
