package ui

/**
 * A screen that an edit of a landscape opens, by [uri] (the picture to edit or share), with [args]
 * (its intent's "action" and extras); its result comes back with [requestCode].
 */
class EditResult(val uri: String, val args: Map<String, Any?>?, val requestCode: Int)
