package binding

import cardmodel.BindingPropertyState
import locale.FeatureFlags
import rs.lib.mp.event.Signal
import ui.ConfirmDialog
import ui.ToolbarAction

/**
 * Where the landscape chosen for a geo location is shown: only in the place where the user is now
 * ([locationName], index 0) or wherever the user is (index 1). The card's row shows the choice
 * ([stateSignal]), its dialog ([dialogSignal]) changes it; a choice made there is [hasSelection].
 */
class LandscapeBindingController {
    val stateSignal = Signal<BindingPropertyState>()
    val dialogSignal = Signal<ConfirmDialog>()
    var isGeoLocation = false
    var locationName = ""
    var hasSelection = false
        private set
    private var selectedIndex = 1
    private var dialogIndex = 1

    private val options: Array<ToolbarAction>
        get() = arrayOf(ToolbarAction(0, FeatureFlags.format("Only in {0}", locationName)), ToolbarAction(1, FeatureFlags.translate("Wherever I am")))

    /** The binding type that the card was opened with: the index of the choice. */
    fun setBindingType(type: Int) {
        // Any other type is clamped: -1 becomes 0, and 5 becomes 1.
        selectedIndex = type.coerceIn(0, 1)
    }

    fun getSelectedIndex(): Int = selectedIndex

    fun start() {
        stateSignal.dispatch(BindingPropertyState(isGeoLocation, options[selectedIndex].label))
    }

    fun onBindingClick() {
        // The dialog opens on the choice now shown.
        dialogIndex = selectedIndex
        showDialog()
    }

    fun selectItem(index: Int) {
        // Only the dialog's pending choice changes. The shown choice changes on OK.
        dialogIndex = index
        showDialog()
    }

    fun onDialogOk() {
        selectedIndex = dialogIndex
        hasSelection = true
        dialogSignal.dispatch(ConfirmDialog(false))
        // Re-sends the row's state with the new choice's label.
        start()
    }

    fun onDialogDismiss() {
        // Dismissing drops the pending choice, so the next dialog opens on the shown one.
        dialogIndex = selectedIndex
    }

    fun dispose() {
        stateSignal.removeAll()
        dialogSignal.removeAll()
    }

    private fun showDialog() {
        dialogSignal.dispatch(ConfirmDialog(true).apply {
            actions = options
            selectedIndex = dialogIndex
            isChecked = true
        })
    }
}
