package device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import core.AppContext

object ScreenInfo {
    /** Whether the device is a television. */
    val isTv: Boolean
        get() = (AppContext.get().context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
