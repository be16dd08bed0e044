package screen

import android.app.AlertDialog
import app.host.YoHost
import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.help.HelpController
import app.radar.RadarActivity
import app.render.GlStageRenderer
import app.settings.AndroidWindowPreloadTask
import app.settings.PhoneWindow
import debugui.FpsCounter
import font.FontManager
import landscape.organizer.LandscapeOrganizerActivity
import locale.FeatureFlags
import navigation.NavigationHelper
import platform.Analytics
import yo.lib.mp.gl.landscape.core.LandscapeContext
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Renderer
import core.DevFlags
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.YoModel
import yo.app.R

/**
 * The main screen: a GLSurfaceView that the phone window ([PhoneWindow]) draws its stage on: the
 * selected location's landscape and the HUD, playing while the screen is resumed, under the debug
 * build's FPS text. Touches on the view and the activity's keys reach the stage.
 */
open class HostScreen : Fragment() {
    var glView: GLSurfaceView? = null
        private set
    var window: PhoneWindow? = null
        private set
    private val landscapeOrganizer = LandscapeOrganizer()
    private val upgradeController = UpgradeController()
    private val navigationHelper = NavigationHelper()
    private val issueReporter = IssueReporter()
    private var helpController: HelpController? = null
    private var fpsCounter: FpsCounter? = null

    /** The renderer of the window's stage, once the window is created. */
    val renderer: GlStageRenderer?
        get() = window?.takeIf { it.isCreated() && !it.isDisposed() }?.stageHost?.renderer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
        val view = GLSurfaceView(requireContext())
        glView = view
        val window = PhoneWindow(this, view)
        // The container is null when the fragment has no parent view; the window is then left
        // without one.
        if (container != null) window.container = container
        this.window = window
        // One window per view: onDestroyView disposes it, so a recreated view gets a new window.
        window.open()
        val root = FrameLayout(requireContext())
        root.addView(view)
        // Added after the GL view, so the FrameLayout draws the FPS text on top of it.
        root.addView(createFpsTextView())
        return root
    }

    /** The developer's FPS counter, over the landscape; hidden until the debug option shows it. */
    private fun createFpsTextView(): TextView {
        val textView = TextView(requireContext())
        textView.id = R.id.fpsTextView
        textView.setTextColor(android.graphics.Color.WHITE)
        // 0x80000000 is a Long in Kotlin; toInt keeps its bits as ARGB, black at alpha 0x80 (about
        // half).
        textView.setBackgroundColor(0x80000000.toInt())
        textView.textSize = 10f
        // INVISIBLE, not GONE, so the text keeps its place in the layout while hidden.
        textView.visibility = View.INVISIBLE
        return textView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In a debug build the counter follows the debug option
        if (DevFlags.isDebug) fpsCounter = FpsCounter(this).also { it.bindView() }
    }

    override fun onResume() {
        super.onResume()
        window?.let {
            it.resume()
            it.update()
        }
    }

    override fun onPause() {
        // The window pauses before the fragment's own pause, the reverse of onResume's order.
        window?.pause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Torn down counter and help first, the window last, and every reference is dropped so no
        // view outlives this call.
        fpsCounter?.release()
        fpsCounter = null
        helpController?.detach()
        helpController = null
        window?.dispose()
        window = null
        glView = null
        super.onDestroyView()
    }

    /** A key of the activity, for the stage's focused control. */
    fun onKeyEvent(event: android.view.KeyEvent): Boolean {
        val window = window ?: return false
        // The renderer is null before the window is created and after it is disposed; returning
        // false lets the activity handle the key.
        val renderer = renderer ?: return false
        if (!window.stageHost.hasStage()) return false
        // Action, key code and time are read now on the calling thread; the stage gets them later
        // on the window's thread.
        val rsEvent = KeyEvent(event.action, event.keyCode)
        val time = event.eventTime
        window.thread().post { (renderer.getStage() as CoreStage).onKeyEvent(rsEvent, time) }
        // True once posted: the key counts as handled even if the stage ignores it.
        return true
    }

    fun landscapeOrganizer(): LandscapeOrganizer = landscapeOrganizer

    fun upgradeController(): UpgradeController = upgradeController

    /** The action bar's buttons: the landscape, the upgrade while the licence is free, help and the radar. */
    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, MENU_LANDSCAPE, Menu.NONE, FeatureFlags.translate("Landscape"))
        // The licence is checked each time the menu is built, so the upgrade item comes and goes
        // with invalidateOptionsMenu.
        if (YoModel.isFree()) menu.add(Menu.NONE, MENU_UPGRADE, Menu.NONE, FeatureFlags.translate("Upgrade"))
        menu.add(Menu.NONE, MENU_HELP, Menu.NONE, FeatureFlags.translate("Help"))
        menu.add(Menu.NONE, MENU_RADAR, Menu.NONE, FeatureFlags.translate("Radar"))
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With no window nothing is handled, and false leaves the item to the activity.
        val actions = window?.actions() ?: return false
        when (item.itemId) {
            MENU_LANDSCAPE -> actions.landscapeButtonClick()
            MENU_UPGRADE -> actions.upgradeButtonClick()
            MENU_HELP -> openHelp()
            MENU_RADAR -> openRadar()
            else -> return false
        }
        return true
    }

    /** The screen's menu, the activity's options menu. */
    val menuController = MenuController()

    /** The landscape's Android controls (the menu's landscape items) follow the landscape that shows. */
    fun refreshLandscape() {
        // Rebuilds the options menu, so onCreateOptionsMenu runs again.
        activity?.invalidateOptionsMenu()
    }

    /** A developer's double tap on the landscape opens the choice of the app's own landscapes. */
    fun onDevDoubleTouch() {
        openLandscapeDialog()
    }

    /** The current weather's settings changed: its refresh counts down from now. */
    fun resetCurrentTimer() {
        window?.resetTimers()
    }

    /** Starts the screen's weather over: loaded again, its refreshes counted from now. */
    fun reset() {
        val window = window ?: return
        window.reloadWeather()
        window.resetTimers()
    }

    /** The user's report of the weather where they are: what the sky does, told to analytics. */
    fun showReportWeather() {
        // The untranslated names go to analytics and only the labels shown are translated, so
        // reports do not depend on the language.
        val kinds = arrayOf("Clear", "Cloudy", "Rain", "Snow", "Thunderstorm", "Fog")
        AlertDialog.Builder(requireContext())
            .setTitle(FeatureFlags.translate("How is the weather?"))
            .setItems(kinds.map { FeatureFlags.translate(it) }.toTypedArray()) { _, which ->
                Analytics.logEvent("ugc_weather_report", mapOf("sky" to kinds[which]))
            }
            .show()
    }

    /** The location choice: the home and the recent locations, by their titles; the pick shows in the window. */
    fun openLocationSearch(fromTabBar: Boolean) {
        val locations = YoHost.getInstance().getModel().getLocationManager()
        // Home comes first, then the recent ids; distinct drops a recent id equal to home and
        // keeps home in first place.
        val ids = (listOf(LocationId.HOME) + locations.getRecentIds()).distinct().toTypedArray()
        // An id with no known info is listed under the id itself.
        val names = ids.map { LocationInfoCollection.getOrNull(locations.resolveId(it))?.formatTitle() ?: it }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setItems(names) { _, which -> window?.selectLocation(ids[which], false) }
            .show()
    }

    /** A plain choice among the app's own landscapes, for the restricted and simplified UI. */
    fun openLandscapeDialog() {
        val ids = NativeLandscapeIds.ids.toTypedArray()
        // The names follow the order of ids, so which picks the matching id.
        val names = ids.map { NativeLandscapeIds.findShortId(it) }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setItems(names) { _, which -> window?.selectLandscape(ids[which], false) }
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // The navigation helper sees every result first; a result it takes goes no further.
        if (navigationHelper.onActivityResult(requestCode, resultCode, data)) return
        if (requestCode != REQUEST_LANDSCAPE || resultCode != android.app.Activity.RESULT_OK) return
        val landscapeId = data?.getStringExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPE_ID) ?: return
        val window = window ?: return
        // A pick that arrives before the window is preloaded is dropped.
        if (!window.isPreloaded()) return
        window.selectLandscape(landscapeId, false)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        window?.onPermissionsResult(requestCode, grantResults)
    }

    /** The window that the screen shows, for the screen's controllers. */
    fun getController(): PhoneWindow? = window

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached.
     */
    fun getHostActivity(): android.app.Activity = requireActivity()

    fun getNavigationHelper(): NavigationHelper = navigationHelper

    fun getIssueReporter(): IssueReporter = issueReporter

    /** Opens help's pages, anew, in place of the help that was open. */
    fun openHelp() {
        // The open help is detached first, so only one help controller is ever held.
        helpController?.detach()
        helpController = HelpController(this).also { it.show() }
    }

    /** Lets the user write to the developers about an issue, in their e-mail app. */
    inner class IssueReporter {
        fun open() {
            // A mailto: URI with no address makes ACTION_SENDTO offer e-mail apps; the user fills
            // in the recipient.
            val intent = Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, FeatureFlags.getAppName() + ": " + FeatureFlags.translate("Report issue"))
            try {
                startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                android.widget.Toast.makeText(requireContext(), FeatureFlags.translate("No e-mail app"), android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Opens the precipitation radar at the location that shows. */
    private fun openRadar() {
        // Nothing opens until the window has a location.
        val location = window?.model()?.location() ?: return
        startActivity(RadarActivity.createIntent(requireContext(), location))
    }

    /** Opens the activity's options menu. */
    inner class MenuController {
        fun open() {
            activity?.openOptionsMenu()
        }
    }

    /** Opens the landscape catalog for the location that shows; its pick comes back to the window. */
    inner class LandscapeOrganizer {
        fun open() {
            val locationId = window?.model()?.location()?.getId()
            val intent = Intent(requireContext(), LandscapeOrganizerActivity::class.java)
            // Without a location the catalog opens with no location extra.
            if (locationId != null) intent.putExtra(LandscapeOrganizerActivity.EXTRA_LOCATION_ID, locationId)
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_LANDSCAPE)
        }
    }

    /** Starts the purchase of the unlimited licence with the store. */
    inner class UpgradeController {
        fun open() {
            // Nothing happens while there is no billing model.
            YoModel.licenseManager.billingModel?.purchase()
        }
    }

    /** Makes the window's stage. */
    class StageFactory(private val window: PhoneWindow) : GlStage.StageFactory {
        override fun create(renderer: Renderer): GlStage = Stage(renderer, window)
    }

    /** The program's stage; it shows the window's landscape, of the window's landscape context. */
    class Stage(renderer: Renderer, private val window: PhoneWindow) : CoreStage(renderer) {
        val context: LandscapeContext
            get() = window.model().landscapeContext

        /** The landscape load of the window's preload, once the preload has begun. */
        val landscapeTask: LandscapeLoadTask?
            get() = (window.preloadTask() as AndroidWindowPreloadTask?)?.getLandscapeTask()

        /** The landscape that shows, once loaded. */
        val landscape: Landscape?
            get() = window.getLandscapeHostOrNull()?.takeIf { it.hasLandscape() }?.getLandscape()

        override fun doCreateFontManager(): FontManager = FontManager()
    }

    companion object {
        /** In production mode the screen hides what only developers look at. */
        @JvmField
        var productionMode = true
        private const val REQUEST_LANDSCAPE = 11
        /**
         * Item ids are matched in onOptionsItemSelected, so each must be unique in the menu.
         */
        private const val MENU_LANDSCAPE = 1
        private const val MENU_UPGRADE = 2
        private const val MENU_HELP = 3
        private const val MENU_RADAR = 4
    }
}
