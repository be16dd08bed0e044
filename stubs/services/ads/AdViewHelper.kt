package j9

import app.settings.BaseWindow

/** Stand-in for the window's ad view of the ad service, which is not rebuilt here: it holds no ad view. */
class AdViewHelper(private val window: BaseWindow)
