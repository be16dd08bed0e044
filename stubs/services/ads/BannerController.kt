package yo.app.view.ads

import app.settings.BaseWindow

/** Stand-in for the ad banner service, which is not rebuilt here: it shows no banner. */
class BannerController() {
    constructor(window: BaseWindow) : this()

    fun start() {
    }

    fun dispose() {
    }
}
