/*
 * Sends messages to Logger, prefixing them with the caller's tag; debug also adds the fixed
 * Comments tag.
 */
package app.log

import core.Logger

object CommentLog {
  private var enabled = true

  private val TAG = "Comments"

  fun info(tag: String, message: String) {
    Logger.info("$tag::$message")
  }

  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  fun debug(tag: String, message: String) {
    Logger.info("$TAG::$tag", message)
  }
}
