package app.tutorial

import app.settings.BaseWindow

/** Stand-in for the window's ad refresher of the ad service, which is not rebuilt here: there is no ad to refresh. */
class AdsHelper(private val window: BaseWindow) {
    fun refresh() {
    }

    fun dispose() {
    }
}
