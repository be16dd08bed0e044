/*
 * Base activity that delays building its screen until a LoadController reports its resources
 * ready, then lets the subclass build content and optionally hosts one main fragment in a given
 * container. onCreate either runs the ready callback at once or hands it to the controller. That
 * callback sets ready and calls onHostReady, which either shows a blocking incompatibility dialog
 * or calls onCreateContent and then reuses or creates the fragment. Back presses reach a
 * BackHandler fragment only once resources are ready, and the destroyed flag stops late callbacks
 * and a repeated onDestroy.
 */
package app.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity
import locale.FeatureFlags
import platform.LoadController
import core.DevFlags
import core.ErrorReporter
import core.Logger
import core.AppContext
import base.ScreenInfo
import yo.lib.mp.model.StoreUtil
import yo.app.R

/**
 * A fragmentContainerId of -1 means no managed fragment, so back handling, restore and fragment
 * creation then skip every fragment step.
 */
abstract class BaseHostActivity<F : Fragment> @JvmOverloads constructor(private val asyncResources: LoadController, private val fragmentContainerId: Int = -1) : AppCompatActivity() {
    /**
     * Holds the Bundle from onCreate for onCreateContent and createFragment; addFragment resets it
     * to null, so only the first created fragment receives it.
     */
    private var savedState: Bundle? = null
    private var ready = false
    /**
     * Set only by onDestroy; the ready callback checks it, so a callback the controller delivers
     * after destruction builds nothing.
     */
    private var destroyed = false
    private var fragment: F? = null
    protected var tag: String? = this::class.simpleName
    private var fullscreenAllowed = true

    init {
        Logger.log("YoFragmentActivity()")
        ScreenInfo.setActive(true)
    }

    val isAsyncReady: Boolean
        get() = asyncResources.isReady

    /** True once the async resources were ready and the content was built. */
    fun isReady(): Boolean = ready

    /**
     * Before resources are ready the fragment is never asked. After that, a BackHandler fragment
     * in the container consumes the press by returning true; otherwise goBack runs.
     */
    override fun onBackPressed() {
        if (!isAsyncReady) {
            goBack()
            return
        }

        val fragmentCan = fragmentContainerId != -1 && supportFragmentManager.findFragmentById(fragmentContainerId) is BackHandler
        val handler = if (fragmentCan) supportFragmentManager.findFragmentById(fragmentContainerId) as BackHandler? else null
        if (handler != null) {
            if (handler.handleBackPress()) {
                return
            }
        }
        goBack()
    }

    /**
     * Only on Android 10, when this activity is the task root and the fragment back stack is
     * empty, it finishes with finishAfterTransition; every other case takes the default back
     * behaviour.
     */
    private fun handleBackPress() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q 
            && isTaskRoot && supportFragmentManager.backStackEntryCount == 0)
        {
            finishAfterTransition()
        }
        else super.onBackPressed()
    }

    /**
     * Called once the async resources are ready.
     */
    private fun onHostReady() {
        Logger.log(javaClass.simpleName + ".onHostReady(): " + this.destroyed)
        if (this.destroyed) return
        // A failed resource name blocks the whole screen: only the dialog appears, and both
        // content and fragment are skipped.
        if (AppContext.failedResourceName != null) {
            this.showIncompatibleDialog()
            return
        }
        // Runs before the fragment lookup, so the subclass's content is in place before
        // addFragment commits into fragmentContainerId.
        onCreateContent(this.savedState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.fullscreenAllowed && !resources.getBoolean(R.bool.dark_theme)) {
            // The assignment replaces every other system UI visibility flag on the decor view, not
            // only the light navigation bar one.
            window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        if (this.fragmentContainerId != -1 && !isFinishing) {
            // A fragment kept by onCreate is reused; a new one is created only when the container
            // is empty and the activity isn't finishing.
            this.fragment = supportFragmentManager.findFragmentById(this.fragmentContainerId) as F?
            if (this.fragment == null) {
                addFragment()
            }
        }
    }

    /**
     * Either way out of the dialog ends the activity: the button opens the store page and
     * finishes, and dismissal finishes too. Each showing is also reported.
     */
    private fun showIncompatibleDialog() {
        val builder = AlertDialog.Builder(this)
        val title = ":( " + AppContext.failedResourceName
        val message = FeatureFlags.localize("This version of the app is not compatible with your device.") + " " + FeatureFlags.localize("Please, install YoWindow from Google Play.")
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton(FeatureFlags.localize("Open Google Play")) { di: DialogInterface, i: Int -> openStorePage(di, i) }
        ErrorReporter.report(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        dialog.setOnDismissListener { di: DialogInterface -> onIncompatibleDismissed(di) }
        dialog.show()
    }

    private fun openStorePage(di: DialogInterface, i: Int) {
        val intent = Intent("android.intent.action.VIEW")
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val url = StoreUtil.getProductPageUrl()
        intent.setData(Uri.parse(url))
        startActivity(intent)
        finish()
    }

    private fun onIncompatibleDismissed(di: DialogInterface) {
        finish()
    }

    /**
     * Adds the activity's main fragment.
     */
    private fun addFragment() {
        // The default createFragment returns null, so then nothing is added and fragment stays
        // null.
        val fragment: F = createFragment(this.savedState) ?: return
        this.fragment = fragment
        supportFragmentManager.beginTransaction().replace(this.fragmentContainerId, fragment).commit()
        this.savedState = null
    }

    override fun finish() {
        Logger.log(javaClass.simpleName + ".finish()")
        super.finish()
    }

    protected fun goBack() {
        handleBackPress()
    }

    public override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        this.savedState = savedState
        Logger.logStart(javaClass.simpleName + ".onCreate()")
        val async: Boolean = this.asyncResources.isReady
        val currentFragment: Fragment? =
            if (this.fragmentContainerId != -1) supportFragmentManager.findFragmentById(fragmentContainerId) else null
        // A restored BackHandler fragment can refuse reuse through canRestore; any other fragment
        // counts as restorable.
        val canRestoreFragment =
            currentFragment !is BackHandler || currentFragment.canRestore()
        // The restored fragment is dropped when resources aren't ready or it refuses restore. For
        // example, with resources still loading it is removed here, and onHostReady later finds
        // the container empty and calls createFragment with the saved Bundle.
        if (currentFragment != null && (!async || !canRestoreFragment)) {
            Logger.log(javaClass.simpleName + ".onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss()
        }
        if (async && currentFragment != null) {
            this.fragment = currentFragment as F
        }
        val onReady = object : Runnable {
            override fun run() {
                if (destroyed) return
                ready = true
                onHostReady()
            }
        }
        // With resources already loaded the callback runs synchronously inside onCreate, with
        // ready set before onHostReady.
        if (async) onReady.run()
        else this.asyncResources.runWhenReady(onReady)
    }

    override fun onDestroy() {
        if (Companion.DEBUG) Logger.log(javaClass.simpleName + ".onDestroy()")
        // A second onDestroy throws under strict mode and is otherwise ignored.
        if (this.destroyed) {
            if (DevFlags.strictMode) throw RuntimeException("Already destroyed")
            return
        }
        this.destroyed = true
        // Runs before the superclass teardown and only when content was built.
        if (ready) beforeDestroy()
        super.onDestroy()
        if (ready) afterDestroy()
        this.fragment = null
    }

    protected open fun beforeDestroy() {
    }

    protected fun afterDestroy() {
    }

    override fun onPause() {
        if (DEBUG) Logger.log(javaClass.simpleName + ".onPause()")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (DEBUG) Logger.log(javaClass.simpleName + ".onResume()")
    }

    override fun onStart() {
        super.onStart()
        if (DEBUG) Logger.log(javaClass.simpleName + ".onStart()")
    }

    override fun onStop() {
        if (DEBUG) Logger.log(javaClass.simpleName + ".onStop()")
        super.onStop()
    }

    protected abstract fun onCreateContent(savedState: Bundle?)

    protected open fun createFragment(savedState: Bundle?): F? {
        return null
    }

    companion object {
        private var DEBUG = false

        init {
            // Enable vector drawables loaded from resources
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

}
