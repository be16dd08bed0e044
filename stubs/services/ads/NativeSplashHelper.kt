package i9

import app.settings.BaseWindow

/** Stand-in for the native splash ad of the ad service, which is not rebuilt here: it loads no ad. */
class NativeSplashHelper(private val window: BaseWindow)
