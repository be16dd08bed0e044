package yo.activity

import android.os.Bundle
import android.widget.FrameLayout
import app.host.YoHost
import app.update.AppUpdateController
import app.ui.activity.BaseHostActivity
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.KeyEvent
import screen.HostScreen
import yo.app.R
import yo.tv.TvFragment

/**
 * The launcher activity: once the host's model has loaded (through mainThreadRunner), it shows the
 * main screen, HostScreen.
 */
class MainActivity : BaseHostActivity<HostScreen>(YoHost.getInstance().mainThreadRunner, R.id.main_content) {
    /** Each key pressed while the activity has focus (debug shortcuts), by android's key code. */
    @JvmField
    val onKeyEvent = Signal<KeyEvent>()

    /** Keys go to the debug shortcuts and to the stage's focused control. */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Only key downs reach the debug shortcuts, while the screen gets every action.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) onKeyEvent.dispatch(KeyEvent(event.action, event.keyCode))
        (supportFragmentManager.findFragmentById(R.id.main_content) as? HostScreen)?.onKeyEvent(event)
        // The activity's own key handling still runs, whatever the screen did with the key.
        return super.dispatchKeyEvent(event)
    }

    override fun onCreateContent(savedState: Bundle?) {
        val content = FrameLayout(this)
        // This is the id given to the base class, so the screen's fragment is put in this frame.
        content.id = R.id.main_content
        setContentView(content)
        // the store is asked once whether an update is offered
        AppUpdateController().start(this)
    }

    /** The TV screen on a tablet or a TV, the phone screen otherwise. */
    override fun createFragment(savedState: Bundle?): HostScreen = if (TvFragment.isWanted()) TvFragment() else HostScreen()
}
