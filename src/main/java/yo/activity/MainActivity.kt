package yo.activity

import android.os.Bundle
import android.widget.FrameLayout
import app.host.YoHost
import app.ui.activity.BaseHostActivity
import screen.HostScreen
import yo.app.R

/**
 * The launcher activity: once the host's model has loaded (through mainThreadRunner), it shows the
 * main screen, HostScreen.
 */
class MainActivity : BaseHostActivity<HostScreen>(YoHost.getInstance().mainThreadRunner, R.id.main_content) {
    override fun onCreateContent(savedState: Bundle?) {
        val content = FrameLayout(this)
        content.id = R.id.main_content
        setContentView(content)
    }

    override fun createFragment(savedState: Bundle?): HostScreen = HostScreen()
}
