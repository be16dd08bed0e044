package ui

/** A short message for the screen to toast; [duration] is true for a long one. */
class ToastMessage(val text: String, val duration: Boolean)
