package app.log

import core.Logger as Log2

object CommentLog {
  private var enabled = true

  private val TAG = "Comments"

  fun info(tag: String, message: String) {
    // Unlike debug, this ignores enabled and uses the caller's tag rather than TAG.
    Log2.info("$tag::$message")
  }

  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  fun debug(tag: String, message: String) {
    Log2.info("$TAG::$tag", message)
  }
}
