package menu

import app.settings.BaseWindow
import screen.HostScreen

/** The TV screen's "more" button: opens the window's screen menu. */
class MoreMenuController(private val window: BaseWindow) {
    /**
     * Throws ClassCastException if the window's fragment is not a HostScreen.
     */
    fun open() {
        (window.fragment as HostScreen).menuController.open()
    }
}
