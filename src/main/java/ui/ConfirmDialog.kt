package ui

/**
 * A dialog that a view model asks its screen to show, or to close when not [isVisible]: a question
 * ([message], yes or no), or a choice of [actions], one of them [selectedIndex] and, for a choice
 * that can be taken back, [isChecked].
 */
class ConfirmDialog(val isVisible: Boolean) {
    var message: String? = null
    var actions: Array<ToolbarAction>? = null
    /**
     * The default -1 is no index into actions.
     */
    var selectedIndex = -1
    var isChecked = false
}
