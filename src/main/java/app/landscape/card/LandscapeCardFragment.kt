/*
 * Shows one landscape card as a scrolling list and hands the user's choice back to the hosting
 * activity as a result. The list is a ConcatAdapter built in a fixed order: a header, the
 * comments, a status footer and placeholder rows. Most setup runs each time the header is bound:
 * the toolbar, the cover or thumbnail, the property switches, the sign-in buttons, the binding
 * property and the server info. Child fragments are added under string tags and fetched again by
 * those tags. The card view model reports dialogs, toasts, progress and finishing through
 * callbacks set in onCreate. Sharing is gated by sharePending, which can wait for the cover and
 * then the manifest to load.
 */
package app.landscape.card

import ad.AdReporter
import ad.RewardedVideoWithFallbackController
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidutils.BundleUtils
import app.util.DrawableUtils
import androidutils.ToastUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.AppContext as Host
import base.BaseFragment
import binding.LandscapeBindingController
import cardmenu.CardMenuHelper
import cardmodel.BindingPropertyState
import card.MenuFlags as CardMenuState
import catalog.LandscapeCard as LandscapeViewItem
import cardview.FooterViewAdapter
import cardview.HeaderViewAdapter
import cardview.MyLandscapeCoverShareController
import cardview.PlaceholderViewAdapter
import app.serverinfo.ServerInfoFragment
import cardview.SingleViewAdapter
import cardview.StatusViewAdapter
import com.google.android.material.button.MaterialButton
import comments.CommentEditFragment
import comments.CommentsAdapter
import comments.CommentsFragment
import comments.ReplyFragment
import commentsmodel.CommentItem
import commentsmodel.CommentsViewModel
import commentsmodel.SignInViewModel
import core.DevFlags as BuildInfo
import core.ErrorReporter
import core.Logger
import cover.CoverFragment
import ui.cover.LoadingResult as CoverState
import ui.cover.CoverViewModel
import device.DeviceInfo
import dialog.BindingDialogBuilder
import dialog.BindingItemsAdapter
import fragments.FragmentUtils
import locale.FeatureFlags as I18n
import input.TextInputDialog
import listitems.ListItem
import navigation.NavigationIntents
import purchase.UnlockScreens
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventListeners
import rs.lib.mp.pixi.TouchPoint as Point
import ui.PropertyCheckItem as BooleanProperty
import ui.ConfirmDialog as DialogState
import ui.EditResult as NavigationRequest
import thumbnail.LandscapeThumbnailLoader
import toolbar.BackClickListener
import uihelpers.ListDialogAdapter
import uihelpers.ListDialogItem
import uihelpers.ListDialogs
import uihelpers.ShareIntents
import app.actions.CoverSizes
import uiutils.MenuStyler
import landscape.organizer.LandscapeCardViewModel
import viewutil.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.view.PropertyView
import yo.lib.view.YoSwitch
import java.util.ArrayList

/**
 * Fragment for one landscape card. It never returns data directly; finishWithResult sets the
 * activity result and finishes the hosting activity.
 */
class LandscapeCardFragment : BaseFragment() {

    /**
     * Owns the "where to show" binding state. Its stateSignal feeds setBindingProperty and its
     * dialogSignal feeds showBindingDialog, both through listeners registered in onCreate.
     */
    private val bindingController = LandscapeBindingController()
    private lateinit var landscapeItem: LandscapeViewItem
    private lateinit var rootView: ViewGroup
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var signInViewModel: SignInViewModel
    /**
     * True while a share waits for the cover bitmap or the manifest. onShareClicked ignores taps
     * while it is set. startShare, onCardLoadingFinished and the manifest task's finish listener
     * clear it.
     */
    private var sharePending = false
    /**
     * The bound header row. Only onHeaderViewBound sets it. It is cleared in onDestroyView and on
     * a real orientation change outside the dialog activity. Getters that read it with
     * checkNotNull throw while it is null.
     */
    private var headerView: View? = null
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar

    /**
     * Thumbnail loader used when the card is not shown in portrait orientation
     */
    private var coverFragmentField: LandscapeThumbnailLoader? = null
    private var dialog: AlertDialog? = null

    private lateinit var myLandscapeCoverShareController: MyLandscapeCoverShareController
    /**
     * The status bar color captured by setupToolbar before it paints the bar black in portrait.
     * onHiddenChanged restores it when the fragment is hidden. It stays 0 until captured.
     */
    private var savedStatusBarColor = 0

    /**
     * Dialog to select position to show landscape at
     */
    private var bindingDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Holds -1 until onCreate records the current orientation. onConfigurationChanged compares new
     * configurations against it.
     */
    private var lastOrientation = -1
    private var rewardedVideoController: RewardedVideoWithFallbackController? = null
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    private lateinit var landscapeCardViewModel: LandscapeCardViewModel

    /**
     * Bundle.getBoolean returns false for a missing key, so checkNotNull only throws when the
     * fragment has no arguments at all.
     */
    private val isGeoLocation: Boolean by lazy {
        checkNotNull(arguments?.getBoolean("isGeoLocation"))
    }
    /**
     * Resolved from LocationInfoCollection by locationId on first use, which is
     * setupBindingProperty.
     */
    private val locationName: String by lazy {
        LocationInfoCollection.get(locationId).name
    }
    private val locationId: String by lazy {
        checkNotNull(arguments?.getString("locationId"))
    }
    /**
     * As with the boolean arguments, a missing key yields 0 rather than an exception.
     */
    private val bindingType: Int by lazy {
        checkNotNull(arguments?.getInt("bindingType"))
    }
    /**
     * Not cached: the argument is read again on every access, both in doCreateView and in
     * onHeaderViewBound.
     */
    private val scrollToComments: Boolean
        get() = checkNotNull(arguments?.getBoolean("scrollToComments"))
    private val commentHex: String?
        get() = arguments?.getString("commentHex")
    private val statusBarColor = Color.BLACK

    /**
     * Scales the shared thumbnail size by 1.5. For example, a base size of 100 px gives 150 px for
     * the thumbnail, its button-width math and the author label width.
     */
    private val thumbnailSize: Int by lazy { // thumbnail size in px
        (CoverSizes.getThumbnailSize(requireContext()) * 1.5f).toInt()
    }

    /**
     * These index-based getters depend on the order in which doCreateView adds adapters: header 0,
     * comments 1, footer 2, placeholder 3. Changing that order breaks every cast here.
     */
    private val commentsAdapter
        get() = getConcatAdapter().adapters[1] as CommentsAdapter
    private val footerAdapter
        get() = getConcatAdapter().adapters[2] as FooterViewAdapter
    private val placeholderAdapter
        get() = getConcatAdapter().adapters[3] as PlaceholderViewAdapter
    /**
     * Each getter casts the result of findFragmentByTag, so it throws when no fragment with that
     * tag is present. ServerInfo, Comments and CommentEdit are added in onCreate only on first
     * creation. ReplyFragment is added in doCreateView, and CoverFragment in addCoverFragment.
     */
    private val coverFragment
        get() = childFragmentManager.findFragmentByTag("CoverFragment") as CoverFragment
    private val serverInfoFragment
        get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
    private val commentsFragment
        get() = childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
    private val commentEditFragment
        get() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment
    private val replyFragment
        get() = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment

    /**
     * Throws if the header is not bound yet or lacks the container.
     */
    private val newCommentContainer: View
        get() = checkNotNull(headerView?.findViewById(R.id.new_comment_edit_container))

    /**
     * The info is attached to the item in onCreate from LandscapeInfoCollection. This throws if
     * that lookup produced null.
     */
    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull(landscapeItem.info)

    private val bottomRightIcon: View?
        get() = headerView?.findViewById(R.id.bottom_right_icon)

    /**
     * When the view model reports a selected landscape, the activity finishes with result code 13
     * and the press is consumed. Otherwise, a selected item with a binding selection sets
     * RESULT_OK and finishes, and the call still falls through to super.
     */
    override fun doBackPressed(): Boolean {
        if (landscapeCardViewModel.isLandscapeSelected) {
            finishWithResult(13)
            return true
        }
        if (landscapeItem.selected && bindingController.hasSelection) {
            finishWithResult(Activity.RESULT_OK)
        }
        return super.doBackPressed()
    }

    /**
     * Builds the view: it attaches the reply fragment, configures the list and assembles the four
     * adapters in the order the index getters expect.
     */
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.info(TAG, "doCreateView: isPortrait=${isPortrait()}")
        val orientation = resources.configuration.orientation
        // Only debug builds report orientations other than portrait or landscape, such as
        // ORIENTATION_UNDEFINED.
        if (BuildInfo.isDebug && !(orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            ErrorReporter.report(IllegalStateException("Unexpected orientation value $orientation"))
        }
        rootView = inflater.inflate(R.layout.landscape_card_fragment, container, false) as ViewGroup
        val activity = requireActivity() as AppCompatActivity

        val replyFragment = ReplyFragment()
        val sendContainer = rootView.findViewById<ViewGroup>(R.id.send_fragment)
        // The commit runs synchronously, so the fragment is added before attachContainer hands it
        // the send container.
        childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNowAllowingStateLoss()
        replyFragment.attachContainer(sendContainer)
        myLandscapeCoverShareController = MyLandscapeCoverShareController(activity)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(BottomPaddingDecoration(activity))
        // Every list touch first goes through handleReplyTouch. Returning true there keeps the
        // event from the RecyclerView itself.
        recyclerView.setOnTouchListener { _, event -> handleReplyTouch(event) }

        // With SHARED_STABLE_IDS, every sub-adapter must report stable ids, which is why the
        // header, footer and placeholder adapters call setHasStableIds(true). Isolated view types
        // keep each adapter's view type numbers from colliding.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        val concatAdapter = ConcatAdapter(config)

        // create header adapter with onBindListener
        concatAdapter.addAdapter(createHeaderAdapter())
        concatAdapter.addAdapter(CommentsAdapter())
        val footerAdapter = FooterViewAdapter()
        footerAdapter.setHasStableIds(true)
        // Tapping the footer status row asks the comments view model to retry loading.
        footerAdapter.setListener(object : StatusViewAdapter.Listener {
            override fun onClick() {
                commentsViewModel.retry()
            }
        })
        concatAdapter.addAdapter(footerAdapter)
        val placeHolderAdapter = PlaceholderViewAdapter()
        placeHolderAdapter.setHasStableIds(true)
        concatAdapter.addAdapter(placeHolderAdapter)
        recyclerView.adapter = concatAdapter
        // Fills at least one screen with placeholder rows so the list can scroll down to the
        // comments before they load. For example, 1920 px of height and 200 px rows give 1920 /
        // 200 + 1 = 10 rows. propertyStateListener drops them to 0 once comments arrive.
        if (scrollToComments) {
            val placeholderHeight = resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
            val count = resources.displayMetrics.heightPixels / placeholderHeight + 1
            placeHolderAdapter.setCount(count)
        }
        return rootView
    }

    /**
     * Wires the view model callbacks and adds the non-visual child fragments. This runs before
     * doCreateView, so nothing here may touch views directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lastOrientation = resources.configuration.orientation
        landscapeCardViewModel = ViewModelProvider(this).get(LandscapeCardViewModel::class.java)

        val item = checkNotNull(arguments?.getParcelable<LandscapeViewItem>("item"))
        // Looks up the info by landscapeId and stores it on the parcelled item before the item is
        // published to the view model.
        item.info = LandscapeInfoCollection.get(item.landscapeId)
        this.landscapeItem = item
        landscapeCardViewModel.locationId = locationId
        // The card value is set here, before onViewCreated adds the listener that binds it to the
        // header.
        landscapeCardViewModel.landscapeCard.setValue(item)
        // The view model's delete dialog state opens a Yes/No dialog. The sky-erase dialog state
        // opens an options list instead.
        landscapeCardViewModel.deleteDialog.addListener { state: DialogState? -> showErrorDialog(checkNotNull(state)) }
        landscapeCardViewModel.onProgressViewVisibilityChanged = {
            if (it) showLoadingMessage() else hideProgress()
        }
        landscapeCardViewModel.onFinish = {
            finishWithResult(it)
        }
        landscapeCardViewModel.onShowToast = {
            Toast.makeText(requireActivity(), it.text, ToastUtils.toLength(it.duration)).show()
        }
        landscapeCardViewModel.skyEraseDialog.addListener { state: DialogState? -> showBindingOptions(checkNotNull(state)) }

        // Binding state changes update the property row, and binding dialog state shows, updates
        // or closes the picker dialog.
        bindingController.stateSignal.observe(loadingObserver)
        bindingController.dialogSignal.observe(commentsLoadingHandler)

        // On recreation these tagged fragments are not added again, and the tag getters rely on
        // the fragment manager's restored instances.
        if (savedInstanceState == null) {
            val serverInfoFragment = ServerInfoFragment.newInstance(landscapeItem)
            childFragmentManager.beginTransaction().add(serverInfoFragment, "ServerInfoFragment").commitNowAllowingStateLoss()

            val commentsFragment = CommentsFragment.newInstance(landscapeItem.commentsId, commentHex)
            childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commitNowAllowingStateLoss()
            // The status callback resolves footerAdapter only when it fires, so it needs the list
            // adapter built in doCreateView.
            commentsFragment.setOnStatusChanged { status ->
                footerAdapter.setStatus(status)
            }

            val commentEditFragment = CommentEditFragment()
            childFragmentManager.beginTransaction().add(commentEditFragment, "CommentEditFragment").commitNowAllowingStateLoss()
        }

        val owner = requireActivity()
        commentsViewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)
        // The cover view model is scoped to this fragment. The author label is hidden when the
        // name is null or empty, and tapping it retries the cover load. hasNightView toggles the
        // bottom-right icon.
        coverViewModel = ViewModelProvider(this).get(CoverViewModel::class.java).apply {

            photoAuthor.addListener { name: String? ->
                authorView?.let { ViewUtils.setVisibleOrGone(it, !(name == null || name.isEmpty())) }
                authorView?.text = name
                authorView?.setOnClickListener { coverViewModel.retry() }
            }
            hasNightView.addListener { isVisible: Boolean? ->
                checkNotNull(isVisible)
                bottomRightIcon?.visibility = when (isVisible) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
            }
        }
        // Scoped to the activity rather than the fragment, so the sign-in state is shared with the
        // activity's other users of SignInViewModel.
        signInViewModel = ViewModelProvider(owner).get(SignInViewModel::class.java)
        Logger.info(TAG, "onCreate: $landscapeItem")
        setMenuEnabled(true)
        landscapeCardViewModel.onEditLandscape = { openNavigation(it) }
    }

    /**
     * Card updates refresh the cover (portrait) or the thumbnail (otherwise) only when a header
     * exists. The properties are rebound on every update.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        landscapeCardViewModel.landscapeCard.addListener { item: LandscapeViewItem? ->
            checkNotNull(item)
            headerView?.let {
                if (isPortrait()) {
                    coverFragment.refresh()
                } else {
                    showThumbnail()
                }
            }
            bindLandscapeProperties(item)
        }
        landscapeCardViewModel.subscribe()
    }

    /**
     * Both calls do nothing useful before the header is bound; onHeaderViewBound runs them again.
     */
    override fun onStart() {
        observeCommentsAndState()
        super.onStart()
    }

    /**
     * The header is dropped only when the orientation really changed and the host is not the
     * dialog activity. The header adapter's bind listener is onHeaderViewBound, so a rebind can
     * rebuild the header for portrait (cover fragment) or landscape (thumbnail).
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = lastOrientation != newConfig.orientation
        Logger.info(TAG, "onConfigurationChanged: isPortrait=${isPortrait()}, orientationChanged=$orientationChanged")
        val isDialog = requireActivity() is LandscapeCardDialogActivity
        if (orientationChanged && !isDialog) {
            headerView = null
        }
        lastOrientation = newConfig.orientation
        headerAdapter.rebind()
    }

    /**
     * Releases the cover view model's loading and result signals when the fragment itself is
     * destroyed, after the view is already gone.
     */
    override fun doDestroy() {
        coverViewModel.loading.dispose()
        coverViewModel.coverResult.dispose()
        bindingController.dispose()
        super.doDestroy()
    }

    /**
     * Tears down everything tied to the view. The dialog is dismissed, the share controller is
     * disposed and the manifest task's listeners are removed before cancelling, so no share
     * callback runs against a missing view.
     */
    override fun onDestroyView() {
        dialog?.dismiss()
        dialog = null
        bindingController.dispose()
        myLandscapeCoverShareController.dispose()
        manifestLoadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            manifestLoadTask = null
        }
        // Disposes the landscape-mode thumbnail loader so it stops delivering bitmaps to a dead
        // ImageView.
        coverFragmentField?.let {
            it.dispose()
            coverFragmentField = null
        }
        if (BuildInfo.isSignInSupported) {
            signInViewModel.cancel()
        }
        // The comments listeners are added in onHeaderViewBound, so they are removed only when a
        // header was bound.
        if (headerView != null) {
            commentsViewModel.getProgressSignal().remove(bindingStateListener)
            commentsViewModel.getCommentsLoaded().remove(propertyStateListener)
        }
        rewardedVideoController?.dispose()
        rewardedVideoController = null
        landscapeCardViewModel.landscapeCard.removeListener(::bindLandscapeProperties)
        headerView = null
        super.onDestroyView()
    }

    /**
     * TV builds show no menu. Items come from the view model's menuFlags: action items are always
     * shown in the toolbar, and the others go to the overflow with the default icon color.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DeviceInfo.isTv()) return
        menu.clear()
        val state = landscapeCardViewModel.menuFlags.getValue() as CardMenuState
        val context = requireActivity()
        state.getItems().filter { it.isAction }.forEach {
            val menuItem = menu.add(0, it.id, 1, it.title)
            menuItem.icon = DrawableUtils.getTintedDrawable(context, CardMenuHelper.getIconId(it.id), -1)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        state.getItems().filter { !it.isAction }.forEach {
            val menuItem = menu.add(0, it.id, 1, it.title)
            menuItem.icon = DrawableUtils.getTintedDrawable(context, CardMenuHelper.getIconId(it.id), ContextCompat.getColor(requireContext(), R.color.default_icon_color))
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        MenuStyler.style(menu)
        // Menu creation adds new toolbar children, so their backgrounds are cleared again here.
        // This needs the toolbar set by setupToolbar.
        makeToolbarTransparent()
    }

    /**
     * Six item ids are handed to the view model's onMenuAction. Id 16 starts a share and id 2
     * opens the surprise menu. Any other id goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1,
            4096,
            65536,
            1048576,
            16777216,
            268435456 -> {
                landscapeCardViewModel.onMenuAction(item.itemId)
                return true
            }

            16 -> {
                onShareClicked()
                return true
            }

            2 -> {
                showSurpriseMenu()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        rewardedVideoController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        rewardedVideoController?.onResume()
    }

    /**
     * When hidden, the fragment restores the saved status bar color and releases any locked
     * orientation. When shown in portrait, it paints the bar black again. statusBarColor needs
     * Lollipop or later.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortrait()
        if (hidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity.window.statusBarColor = savedStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            if (isPortrait && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.window.statusBarColor = statusBarColor
        }
    }

    /**
     * Also called with null by the rewarded video finish listener, so onPause and onResume stop
     * forwarding to a disposed controller.
     */
    fun setRewardedVideoController(controller: RewardedVideoWithFallbackController?) {
        rewardedVideoController = controller
    }

    /**
     * The result intent carries all fragment arguments, then the result bundle, so on a key clash
     * the result bundle's value wins. The binding index is added only for geo locations with a
     * selection. For example, finishWithLandscape passes RESULT_OK, an "edited" or unlock flag,
     * and the landscape id as the data URI.
     */
    private fun finishWithResult(resultCode: Int, resultBundle: Bundle = Bundle(), data: Uri? = null) {
        Logger.info(TAG, "finishWithCode: code=" + resultCode)
        // write activity results
        if (isGeoLocation) {
            if (bindingController.hasSelection) {
                resultBundle.putInt("bindingPropItem", bindingController.getSelectedIndex())
            }
        }

        val activity = requireActivity()

        val intent = Intent()
        intent.putExtras(requireArguments())
        intent.putExtras(resultBundle)
        if (data != null) {
            intent.data = data
        }
        activity.setResult(resultCode, intent)
        activity.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result that is not OK is dropped here without calling super; data must be non-null
        // for the sky eraser's OK result.
        if (resultCode != Activity.RESULT_OK) return
        // Results for request code 4 are parsed and passed to onSkyEraseResult. Other OK results
        // go straight to super.
        if (requestCode == 4) {
            val navCallbackData = NavigationIntents.parseResult(checkNotNull(data))
            landscapeCardViewModel.onSkyEraseResult(navCallbackData)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Nothing starts when the request has no args. The request code chosen by the view model comes
     * back through onActivityResult.
     */
    private fun openNavigation(state: NavigationRequest) {
        val bundle = state.args?.toMap()?.let { BundleUtils.fromMap(it) } ?: return
        val uri = Uri.parse(state.uri)
        startActivityForResult(NavigationIntents.createIntent(requireContext(), uri, bundle), state.requestCode)
    }

    /**
     * Codes 6, 2 and 5 return without reporting or finishing. Any other code reports the result
     * and finishes with the landscape. For example, the ad-free path in startRewardedVideo sends
     * code 1, which falls into the else branch, so the card finishes with unlocked taken from the
     * result.
     */
    private fun onRewardedVideoFinished(result: RewardedVideoWithFallbackController.Result) {
        Logger.debug("onRewardedVideoFinish(), result=${result.getCode()}")
        when (result.getCode()) {
            6, 2 -> return
            5 -> return
            else -> {
                AdReporter.reportRewardedVideo(landscapeInfo, result)
                val unlocked = result.isUnlocked()
                finishWithLandscape(unlocked)
            }
        }
    }

    private fun handleReplyTouch(event: MotionEvent): Boolean {
        // close the reply form on touch up when it is open
        if (event.action == MotionEvent.ACTION_UP && replyFragment.isOpen()) {
            replyFragment.close()
            return true
        }
        return false
    }

    /**
     * While a share is pending, the progress view mirrors the cover loading state.
     */
    private fun onCardLoading(isLoading: Boolean) {
        Logger.info(TAG, "onCardLoading: loading=$isLoading isSharePending=$sharePending")
        if (sharePending) {
            showProgress(isLoading)
            return
        }
        sharePending = false
    }

    /**
     * If a pending share gets its cover and the manifest is missing, a manifest load starts and
     * sharePending stays true for that task's listener to clear. If the cover is present and the
     * manifest exists, the share starts. A failed cover shows an error toast.
     */
    private fun onCardLoadingFinished(isLoaded: Boolean) {
        Logger.info(TAG, "onCardLoadingFinished: loaded=$isLoaded isSharePending=$sharePending")
        if (sharePending) {
            if (isLoaded) {
                if (!landscapeInfo.hasManifest) {
                    loadManifestAndShare()
                    return
                }
                startShare()
            } else {
                showToast()
            }
        }
        sharePending = false
    }

    /**
     * The identity check means only the current task clears the field. This lets
     * createManifestLoadTask's single-task check pass on the next share.
     */
    private fun onManifestLoaded(task: LandscapeManifestLoadTask) {
        if (manifestLoadTask === task) {
            manifestLoadTask = null
        }
    }

    private val headerAdapter
        get() = getConcatAdapter().adapters[0] as HeaderViewAdapter

    /**
     * The chosen index is forwarded to onSkyEraseMenuAction. showSurpriseMenu numbers the items by
     * their position among the surprise menu children.
     */
    private fun onSurpriseItemSelected(menuItems: MutableList<LandscapeSurpriseMenuItem>, result: Int) {
        landscapeCardViewModel.onSkyEraseMenuAction(result)
    }

    private fun onPropertyToggled(index: Int, buttonView: CompoundButton, isChecked: Boolean) {
        landscapeCardViewModel.onPropertyChanged(index, isChecked)
    }

    /**
     * Once comments are loaded, the placeholder rows added for scrollToComments are removed.
     */
    private val propertyStateListener: (List<CommentItem>) -> Unit = {
        placeholderAdapter.setCount(0)
    }

    /**
     * The Yes button of the dialog opened by showErrorDialog calls onCopyClicked on the view
     * model.
     */
    private fun onErrorConfirmed(dialogInterface: DialogInterface) {
        landscapeCardViewModel.onCopyClicked()
    }

    private fun onLogoutClicked(view: View) {
        commentsViewModel.logout()
    }

    /**
     * When no message is given, the toast shows the translated "Error".
     */
    private fun showToast(message: String? = null) {
        Toast.makeText(activity, message ?: I18n.translate("Error"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Decision trace for a share. A content-URL or local landscape is shared directly with request
     * code 11. Otherwise, if the cover is still loading, the share becomes pending. If loading
     * finished with no bitmap, the share becomes pending and the cover reloads. If there is a
     * bitmap but no manifest, the share becomes pending and the manifest loads. With both a bitmap
     * and a manifest, startShare runs at once.
     */
    private fun onShareClicked() {
        Logger.info(TAG, "onShareClick")
        // A tap while a share is pending is ignored.
        if (sharePending) return
        val context = requireActivity()
        val landscapeLocal = LandscapeInfo.isContentUrl(landscapeItem.landscapeId) || LandscapeInfo.isLocal(landscapeItem.landscapeId)
        if (landscapeLocal) {
            landscapeInfo.let { startActivityForResult(ShareIntents.create(context, it), 11) } // local landscape, share directly
            return
        }
        Logger.info(
            TAG,
            "onShareClick: isLoading="
                + (coverViewModel.loading.getValue() as Boolean) + " isLoaded=" + coverViewModel.coverResult.getValue()
        )

        // set share as pending if thumbnail is being loaded. otherwise start share
        when (coverViewModel.loading.getValue() as Boolean) {
            true -> sharePending = true
            else -> {
                when ((coverViewModel.coverResult.getValue() as CoverState?)?.bitmap) {
                    null -> {
                        sharePending = true
                        coverViewModel.landscapeItem = landscapeItem; coverViewModel.loadCover()
                    }

                    else -> {
                        if (!landscapeInfo.hasManifest) {
                            sharePending = true
                            loadManifestAndShare()
                        }
                    }
                }
            }
        }
        // A pending share shows the progress view until onCardLoadingFinished or the manifest task
        // resolves it.
        when (sharePending) {
            true -> showProgress(true)
            else -> startShare()
        }
    }

    /**
     * The controller callbacks are reassigned on every share. Progress, errors and the chooser
     * activity (request code 11) all route back into this fragment.
     */
    private fun startShare() {
        Logger.info(TAG, "startShare")
        sharePending = false
        myLandscapeCoverShareController.let {
            it.onError = ::showToast
            it.onProgress = ::showProgress
            it.onStartActivity = { intent: Intent -> startActivityForResult(intent, 11) }
            it.share(landscapeItem)
        }
    }

    /**
     * TV devices get the TV unlock screen. Other devices open the unlock screen with argument 1.
     */
    private fun onUnlockClicked() {
        Logger.info(TAG, "onUnlockClicked")
        val context = requireActivity()
        when (DeviceInfo.isTv()) {
            true -> UnlockScreens.openTvUnlock(context)
            else -> UnlockScreens.openUnlock(context, 1)
        }
    }

    /**
     * Returns silently when the current card has no info, manifest or surprise menu. Each list
     * item's id is its index and its label is translated.
     */
    private fun showSurpriseMenu() {
        val menuItems = ArrayList<ListDialogItem>()
        val menu = ((landscapeCardViewModel.landscapeCard.getValue() as LandscapeViewItem?)?.info?.manifest?.surpriseMenuUi ?: return)
        val surpriseMenuItems = menu.getChildren()
        for ((i, item) in surpriseMenuItems.withIndex()) {
            val menuItem = ListDialogItem(i, -1, I18n.translate(item.label))
            menuItem.emoji = item.emoji
            menuItems.add(menuItem)
        }
        val context = requireActivity()
        val adapter = ListDialogAdapter(context, menuItems)
        ListDialogs.create(context, adapter) { dialogInterface, result -> onSurpriseItemSelected(surpriseMenuItems, result) }.show()
    }

    /**
     * The generic button is always hidden first. On a free license with a premium card, the unlock
     * button is shown with a key icon. Otherwise the generic button is shown again as "Open". Both
     * buttons route to onCardClicked.
     */
    private fun updateCardButton() {
        // hide common button
        headerView?.findViewById<View>(R.id.button)?.let { ViewUtils.setVisibleOrGone(it, false) }
        val visibleButtonId =
            when (YoModel.licenseManager.isFree && landscapeItem.isPremium) {
                true -> R.id.unlockButton
                else -> R.id.button
            }

        val button = headerView?.findViewById<MaterialButton>(visibleButtonId) ?: return
        ViewUtils.setVisibleOrGone(button, true)
        when (visibleButtonId) {
            R.id.unlockButton -> {
                button.text = I18n.translate("Unlock landscape")
                button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_key_24dp_v)
            }

            else -> {
                button.icon = null
                button.text = I18n.translate("Open")
            }
        }
        button.setOnClickListener(::onCardButtonClicked)
        fitButtonWidth(button)
    }

    private fun onVideoButtonClicked(view: View) {
        startRewardedVideo()
    }

    private fun onCardButtonClicked(view: View) {
        onCardClicked()
    }

    /**
     * Only non-portrait layouts resize the button, to 60% of the width left beside the thumbnail.
     * For example, a 1080 px window and a 150 px thumbnail give (1080 - 150) * 0.6 = 558 px.
     */
    private fun fitButtonWidth(button: View) {
        if (isPortrait()) return
        val width = requireActivity().window.decorView.width - thumbnailSize
        val lp = button.layoutParams
        lp.width = (width * 0.6f).toInt()
        button.layoutParams = lp
    }

    /**
     * Returns null until the header is bound or when it has no author view. On API levels above
     * 19, each access also sets the bold typeface.
     */
    private val authorView: TextView?
        get() {
            val headerView = headerView ?: return null
            val result = headerView.findViewById<TextView>(R.id.author) ?: return null
            if (Build.VERSION.SDK_INT > 19) {
                result.typeface = Typeface.DEFAULT_BOLD
            }
            return result
        }

    /**
     * Called from onStart and again from onHeaderViewBound, because both steps need the header to
     * exist.
     */
    private fun observeCommentsAndState() {
        bindBindingState()
        updateCardButton()
    }

    /**
     * Fed by the comments view model's progress signal. true shows the blocking "Please wait..."
     * progress and false hides it.
     */
    private val bindingStateListener = { state: Boolean? ->
        if (checkNotNull(state)) {
            showLoadingMessage()
        } else {
            hideProgress()
        }
    }

    /**
     * A signed-in state shows Logout and hides Login, and vice versa.
     */
    private val signInObserver = Observer<Boolean> { visible ->
        setLoadingStatic(visible)
    }

    private fun setLoadingStatic(state: Boolean) {
        ViewUtils.setVisibleOrGone(logoutButton, state)
        ViewUtils.setVisibleOrGone(loginButton, !state)
    }

    private fun onLoginClicked(view: View) {
        signInViewModel.signIn()
    }

    /**
     * These two listeners are attached only by addCoverFragment in portrait and detached in
     * observeCover, so only the portrait cover drives pending shares.
     */
    private val coverLoadingListener = EventListeners.create<Boolean?> {
        onCardLoading(checkNotNull(it))
    }

    private val coverLoadedListener = EventListeners.create<CoverState?> {
        // A result counts as loaded only when it carries a bitmap. A null result or a missing
        // bitmap counts as a failure.
        onCardLoadingFinished(it?.bitmap != null)
    }

    /**
     * Receives the binding controller's state signal and keeps the property row's visibility and
     * summary in step with it.
     */
    private val loadingObserver = object : EventListener<BindingPropertyState> {
        override fun onEvent(value: BindingPropertyState?) {
            setBindingProperty(checkNotNull(value))
        }
    }

    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById(R.id.login))

    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById(R.id.logout))

    /**
     * Receives the binding controller's dialog signal, despite its name, and drives
     * showBindingDialog.
     */
    private val commentsLoadingHandler = object : EventListener<DialogState> {
        override fun onEvent(value: DialogState?) {
            showBindingDialog(checkNotNull(value))
        }
    }

    /**
     * The landscape id becomes the result URI. "edited" is added only when the view model reports
     * a selected landscape, and "extra_landscape_unlocked" only after a rewarded video unlock.
     */
    private fun finishWithLandscape(unlocked: Boolean = false) {
        val bundle = Bundle()
        when (landscapeCardViewModel.isLandscapeSelected) {
            true -> bundle.putBoolean("edited", true)
            false -> {}
        }
        val uri = Uri.parse(landscapeItem.landscapeId)
        when (unlocked) {
            true -> bundle.putBoolean("extra_landscape_unlocked", true)
            else -> {}
        }
        finishWithResult(Activity.RESULT_OK, bundle, uri)
    }

    /**
     * A premium card on a free license leads to the unlock screen instead of finishing.
     */
    private fun onCardClicked() {
        if (YoModel.licenseManager.isFree && landscapeItem.isPremium) {
            onUnlockClicked()
            return
        }
        finishWithLandscape()
    }

    /**
     * Start rewarded video or finish instantly if ads are disabled
     */
    private fun startRewardedVideo() {
        // The controller is kept in rewardedVideoController so onPause and onResume reach it. Its
        // finish listener, added before start, handles the result, then disposes the controller
        // and clears the field.
        val activity = requireActivity()
        when (BuildInfo.isAdFree) {
            true -> {
                val result = RewardedVideoWithFallbackController.Result(1)
                onRewardedVideoFinished(result)
            }

            else -> {
                val controller = RewardedVideoWithFallbackController(activity)
                controller.getFinishSignal().add(object : EventListener<RewardedVideoWithFallbackController.FinishEvent> {
                    override fun onEvent(value: RewardedVideoWithFallbackController.FinishEvent?) {
                        val event = value as RewardedVideoWithFallbackController.FinishEvent
                        onRewardedVideoFinished(event.getResult())
                        controller.dispose()
                        setRewardedVideoController(null)
                    }
                })
                controller.start()
                rewardedVideoController = controller
            }
        }
    }

    /**
     * Bind properties associated with the landscape
     */
    private fun bindLandscapeProperties(item: LandscapeViewItem?) {
        checkNotNull(item)
        // Nothing is bound until the header exists. Each call replaces the switches added before.
        val linearLayout = headerView?.findViewById<ViewGroup>(R.id.landscape_properties) ?: return
        linearLayout.removeAllViews()
        val landscapeProperties = landscapeCardViewModel.getPropertyItems()
        when (landscapeProperties.isEmpty()) {
            true -> { // landscape does not have related properties
                ViewUtils.setVisibleOrGone(linearLayout, false)
                return
            }

            else -> ViewUtils.setVisibleOrGone(linearLayout, true)
        }
        for ((index, property) in landscapeProperties.withIndex()) {
            if (property is BooleanProperty) {
                val propertyCheckBox = YoSwitch(requireContext())
                propertyCheckBox.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                propertyCheckBox.setSummary(null as String?)
                propertyCheckBox.text = property.label
                propertyCheckBox.isChecked = property.checked
                propertyCheckBox.setOnCheckedChangeListener { bv, bIsChecked -> onPropertyToggled(index, bv, bIsChecked) }
                linearLayout.addView(propertyCheckBox)
            }
        }
    }

    /**
     * Runs each time the header adapter binds its view, including rebinds after configuration
     * changes, and performs all header-dependent setup in order.
     */
    private fun onHeaderViewBound(view: View) {
        Logger.info(TAG, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        headerView = view
        // The new-comment container keeps its space but is invisible when the card has no
        // comments.
        ViewUtils.setVisibleOrInvisible(newCommentContainer, landscapeItem.hasComments())
        setupToolbar()
        observeCover(view)
        updateTitle()
        bindLandscapeProperties(landscapeCardViewModel.landscapeCard.getValue() as LandscapeViewItem?)
        invalidateMenu()
        observeCommentsAndState()
        logoutButton.text = I18n.translate("Logout")
        logoutButton.setOnClickListener(::onLogoutClicked)
        loginButton.text = I18n.translate("Login")
        loginButton.setOnClickListener(::onLoginClicked)
        // Both buttons start hidden. signInObserver reveals the right one once the sign-in state
        // is known.
        ViewUtils.setVisibleOrInvisible(loginButton, false)
        ViewUtils.setVisibleOrGone(logoutButton, false)

        // Scrolls the first row up by the container's top offset, so the new-comment area sits at
        // the top of the list. For example, a container 900 px into the header gives an offset of
        // -900.
        if (scrollToComments) {
            ViewUtils.doOnLayout(newCommentContainer) {
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val topOffset = -newCommentContainer.top
                linearLayoutManager.scrollToPositionWithOffset(0, topOffset)
            }
        }
        // viewModel setup
        commentsViewModel.setOnNameRequest { initialValue: String ->
            TextInputDialog(requireActivity()).also {
                it.onOk = ::onNameChanged
                it.onCancel = ::onScenarioNameCanceled
                it.create(I18n.translate("Enter your name"), I18n.translate("Name"), initialValue, 16).show()
            }
        }
        // observe sign-in state if it isn't observed yet
        if (!commentsViewModel.getSignedInLiveData().hasObservers()) {
            commentsViewModel.getSignedInLiveData().observe(viewLifecycleOwner, signInObserver)
        }

        // A reply first scrolls the comment into view and only then opens the reply form with a
        // title naming the comment's author.
        commentsViewModel.setOnReplyClick { position: Int, item: CommentItem ->
            val replyTitle = I18n.format("Reply to {0}", item.getAuthor().getName())
            scrollToComment(position) {
                replyFragment.startReply(position, item, replyTitle)
            }
        }
        // These listeners are removed in onDestroyView, and only when a header was bound.
        commentsViewModel.getProgressSignal().add(bindingStateListener)
        commentsViewModel.getCommentsLoaded().add(propertyStateListener)
        signInViewModel.setOnSignInProgress { isRunning ->
            logoutButton.isEnabled = !isRunning
        }
        // The binding row is looked up on every bind, but only geo locations set it up and start
        // the binding controller.
        bindingProperty = view.findViewById(R.id.landscape_binding)
        if (this.isGeoLocation) {
            setupBindingPropertyView()
            setupBindingProperty()
        }

        addServerInfo(view)

        if (landscapeItem.hasComments()) {
            commentEditFragment.attachContainer(newCommentContainer)
        }
        maybeObserveComments()
    }

    /**
     * Tapping the row hands control to the binding controller, whose dialog signal then opens the
     * picker.
     */
    private fun setupBindingPropertyView() {
        val padding = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.apply {
            setTopBottomPadding(padding)
            title = I18n.translate("Where to show the landscape?")
            setOnClickListener(::onBindingClicked)
        }
    }

    private fun onBindingClicked(view: View) {
        bindingController.onBindingClick()
    }

    /**
     * The new-comment container hides while the reply form is open. The comments fragment is given
     * the comments adapter at index 1.
     */
    private fun observeComments() {
        replyFragment.setOnVisibilityChanged { isVisible: Boolean ->
            ViewUtils.setVisibleOrInvisible(newCommentContainer, isVisible)
        }
        commentsFragment.setAdapter(commentsAdapter)
    }

    /**
     * Detaches the cover listeners and disposes the old thumbnail loader first, so repeated header
     * binds do not stack listeners. In landscape, the cover listeners stay detached.
     */
    private fun observeCover(view: View) {
        coverViewModel.loading.removeListener(coverLoadingListener)
        coverViewModel.coverResult.removeListener(coverLoadedListener)
        coverFragmentField?.dispose()
        when (isPortrait()) {
            true -> addCoverFragment(view as ViewGroup)
            else -> showThumbnail()
        }
    }

    /**
     * The old tagged fragment is removed first so the coverFragment getter resolves to this new
     * instance. Tapping anywhere on the header acts like the card button.
     */
    private fun addCoverFragment(view: ViewGroup) {
        FragmentUtils.removeByTag(childFragmentManager, "CoverFragment")

        val coverFragment = CoverFragment.newInstance(landscapeItem)
        childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commitNowAllowingStateLoss()
        val root = ViewUtils.getInflater(view).inflate(R.layout.card_fragment_layout, view, false)
        view.findViewById<ViewGroup>(R.id.card_fragment).addView(root)
        view.setOnClickListener { onCardClicked() }
        coverFragment.attachView(root)
        coverViewModel.loading.addListener(coverLoadingListener)
        coverViewModel.coverResult.addListener(coverLoadedListener)
    }

    /**
     * Only remote or native landscape ids get a server info section. Other ids leave the container
     * empty.
     */
    private fun addServerInfo(view: View) {
        if (!(LandscapeInfo.isRemote(landscapeItem.landscapeId) || LandscapeInfo.isNative(landscapeItem.landscapeId))) return
        val inflater = ViewUtils.getInflater(view)
        val rootLayout = getView() as ViewGroup
        val serverInfoView = inflater.inflate(R.layout.landscape_card_server_info_fragment, rootLayout, false) as ViewGroup
        view.findViewById<ViewGroup>(R.id.server_info_fragment).addView(serverInfoView)
        serverInfoFragment.bindView(serverInfoView)
    }

    private fun maybeObserveComments() {
        if (landscapeItem.hasComments()) {
            observeComments()
        }
    }

    /**
     * Reuses a running manifest task or starts one. The added listener requires sharePending to
     * still be true when the task finishes, then clears it and either shares or shows an error
     * toast.
     */
    private fun loadManifestAndShare() {
        val task = manifestLoadTask ?: createManifestLoadTask()
        task.onFinishSignal.addListener(EventListeners.create<Any?> {
            check(sharePending)
            sharePending = false
            if (task.isSuccess()) {
                startShare()
            } else {
                this@LandscapeCardFragment.showToast()
            }
        })
    }

    /**
     * Only one task may exist at a time. onManifestLoaded, registered first, clears the field when
     * this task finishes.
     */
    private fun createManifestLoadTask(): LandscapeManifestLoadTask {
        check(manifestLoadTask == null) { "Manifest load task already created" }
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.addListener(EventListeners.create<Any?> { onManifestLoaded(task) })
        manifestLoadTask = task
        task.start()
        return task
    }

    /**
     * Looked up on every access. This throws if rootView has not been inflated yet.
     */
    private val recyclerView: RecyclerView
        get() {
            return rootView.findViewById(R.id.recycler_view)
        }

    /**
     * Throws until doCreateView has set the ConcatAdapter on the list.
     */
    private fun getConcatAdapter(): ConcatAdapter {
        return checkNotNull(recyclerView.adapter) as ConcatAdapter
    }

    /**
     * The header adapter's bind listener is the entry point for onHeaderViewBound.
     */
    private fun createHeaderAdapter(): HeaderViewAdapter {
        val adapter = HeaderViewAdapter(object : SingleViewAdapter.OnBindListener {
            override fun onBind(view: View) {
                onHeaderViewBound(view)
            }
        })
        return adapter.apply { setHasStableIds(true) }
    }

    /**
     * Fed by the view model's delete dialog state. Yes calls onCopyClicked, and No only closes the
     * dialog.
     */
    private fun showErrorDialog(it: DialogState) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(it.message)
        builder.setPositiveButton(I18n.translate("Yes"), DialogInterface.OnClickListener { dialogInterface, i -> onErrorConfirmed(dialogInterface) })
        builder.setNegativeButton(I18n.translate("No"), DialogInterface.OnClickListener { dialogInterface, i -> onErrorDismissed(dialogInterface, i) })
        builder.create().show()
    }

    /**
     * The progress view cannot be cancelled by the user while this message is shown.
     */
    private fun showLoadingMessage() {
        val loadingMessage = I18n.translate("Please wait...")
        progressView.setText(loadingMessage)
        progressView.setCancelable(false)
        showProgress(true)
    }

    private fun onNameChanged(name: String) {
        commentsViewModel.onNameEntered(name)
    }

    private fun onScenarioNameCanceled(dialogInterface: DialogInterface) {
        commentsViewModel.onNameCanceled()
    }

    private fun onErrorDismissed(dialogInterface: DialogInterface, i: Int) {
    }

    /**
     * Comment positions are offset by one in the list because the header is row 0. If the comment
     * has no view holder yet, the list jumps to row position + 1, waits for a layout, then aligns
     * the item and runs the block after a second layout.
     */
    private fun scrollToComment(position: Int, scrollBlock: () -> Unit) {
        val commentsAdapterItem = commentsAdapter.getItem(position) as ListItem
        if (commentsAdapterItem.getViewHolder() == null) {
            ViewUtils.doOnLayout(recyclerView) {
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                linearLayoutManager.scrollToPositionWithOffset(position + 1, 0)
                ViewUtils.doOnLayout(recyclerView) {
                    scrollItemToBottom(position)
                    scrollBlock()
                }
            }
            return
        }
        scrollItemToBottom(position)
        scrollBlock()
    }

    /**
     * Places the comment near the bottom of the list. For example, a 1600 px list, a 300 px item
     * and a 64 px margin give an offset of 1236 px from the top. A missing view holder or an item
     * too tall to fit leaves the offset at 0 or below, so nothing scrolls.
     */
    private fun scrollItemToBottom(position: Int) {
        val commentsAdapterItem = commentsAdapter.getItem(position) as ListItem
        Logger.info(TAG, "scrollItemToTheBottom: scroll to item ${commentsAdapterItem.getId()}")
        var topOffset = 0
        commentsAdapterItem.getViewHolder()?.let {
            topOffset = recyclerView.height - it.itemView.height - resources.getDimensionPixelSize(R.dimen.double_content_margin)
        }
        if (topOffset > 0) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            linearLayoutManager.scrollToPositionWithOffset(position + 1, topOffset)
        }
    }

    /**
     * Fed by the view model's sky-erase dialog state. The chosen option goes to the same
     * onSkyEraseMenuAction as the surprise menu.
     */
    private fun showBindingOptions(state: DialogState) {
        val menuItems = checkNotNull(state.actions)
        val context = requireActivity()
        CardMenuHelper.createOptionsDialog(context, menuItems) { landscapeCardViewModel.onSkyEraseMenuAction(it) }.show()
    }

    /**
     * Shows, updates or dismisses the dialog to pick the binding item
     */
    private fun showBindingDialog(state: DialogState) {
        if (bindingDialog != null && !state.isVisible) {
            bindingDialog!!.dismiss()
            bindingDialog = null
            return
        }
        if (bindingDialog != null && state.isVisible) {
            val adapter = bindingDialog!!.listView.adapter as BindingItemsAdapter
            adapter.setSelectedIndex(state.selectedIndex)
            return
        }
        if (!state.isVisible) return // no dialog required
        val builder = BindingDialogBuilder()
        builder.title = I18n.translate("Where to show the landscape?")
        builder.isChecked = state.isChecked
        builder.selectedIndex = state.selectedIndex
        val options = checkNotNull(state.actions)
        builder.items = options.map { it.label }.toTypedArray<CharSequence>()
        builder.okSignal.subscribe(EventListeners.create<Any?> {
            bindingController.onDialogOk()
        })
        builder.dismissSignal.subscribe(EventListeners.create<Any?> {
            onPropertyToggled_dismiss()
        })
        builder.itemSelectedSignal.add(EventListeners.create<Int?> {
            bindingController.selectItem(checkNotNull(it))
        })
        bindingDialog = builder.build(requireActivity())
        bindingDialog!!.show()
    }

    /**
     * Dropping the reference lets the next visible state build a fresh dialog.
     */
    private fun onPropertyToggled_dismiss() {
        bindingDialog = null
        bindingController.onDialogDismiss()
    }

    private val progressView: ProgressView
        get() {
            return rootView.findViewById(R.id.main_progress)
        }

    private fun showProgress(isVisible: Boolean) {
        ViewUtils.setVisibleOrGone(progressView, isVisible)
    }

    private fun hideProgress() {
        ViewUtils.setVisibleOrGone(progressView, false)
    }

    /**
     * Requires bindingProperty, which onHeaderViewBound assigns. A state arriving earlier would
     * hit the uninitialized lateinit.
     */
    private fun setBindingProperty(state: BindingPropertyState) {
        val propertyView = bindingProperty
        ViewUtils.setVisibleOrGone(propertyView, state.isVisible)
        propertyView.summary = state.summary
    }

    /**
     * Makes the header's toolbar the activity's action bar with a back handler. In portrait, it is
     * also made transparent and the status bar color is saved before being painted black.
     */
    private fun setupToolbar() {
        val headerView: View = this.headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = headerView.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        val isPortraitOrientation = isPortrait()
        if (isPortraitOrientation) {
            val color = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
            toolbar.setBackgroundColor(color)
            makeToolbarTransparent()
        }
        if (isPortraitOrientation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            savedStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = statusBarColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Clears the background of every current toolbar child.
     */
    private fun makeToolbarTransparent() {
        val context = requireActivity()
        for (i in 0 until toolbar.childCount) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }
    }

    /**
     * Portrait-only devices and TVs always count as portrait. Otherwise the application context's
     * current orientation decides.
     */
    private fun isPortrait(): Boolean {
        return DeviceInfo.isPortraitOnly() || DeviceInfo.isTv() || Host.getInstance().getContext().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Update title inside top toolbar
     */
    private fun updateTitle() {
        val title = when (landscapeItem.isNamed) {
            true -> {
                landscapeItem.title ?: I18n.translate("Landscape")
            }

            else -> when (landscapeItem.categoryId == "random") {
                true -> I18n.translate("Random landscape")
                else -> I18n.translate("Landscape")
            }
        }
        setTitle(title)
    }

    /**
     * The geo flag, location name and binding type must be set before start.
     */
    private fun setupBindingProperty() {
        bindingController.also {
            it.isGeoLocation = isGeoLocation
            it.locationName = locationName
            it.setBindingType(bindingType)
            it.start()
        }
    }

    /**
     * Shows the landscape thumbnail in the header
     */
    private fun showThumbnail() {
        val thumbnailView = thumbnailView ?: return
        coverFragmentField?.dispose()
        authorView?.maxWidth = thumbnailSize - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        thumbnailView.apply {
            val params = layoutParams
            params.width = thumbnailSize
            params.height = thumbnailSize
            layoutParams = params
        }

        val listener = EventListeners.create(thumbnailView::setImageBitmap)
        coverFragmentField = LandscapeThumbnailLoader(requireContext()).also {
            it.setSize(Point(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
            it.loadedSignal.add(listener)
            it.load(landscapeItem)
        }
        thumbnailContainer.setOnClickListener { onCardClicked() }
    }

    private val thumbnailContainer: View
        get() = checkNotNull(headerView?.findViewById(R.id.thumbnail_container))

    private val thumbnailView: ImageView?
        get() {
            return thumbnailContainer.findViewById(R.id.thumbnail)
        }

    /**
     * Locked means a free license, a premium card and no unlock. Only a locked card shows the
     * buttons row and the rewarded video section with its label, icon and click handler. Otherwise
     * both are hidden and the rest is skipped.
     */
    private fun bindBindingState() {
        val free = YoModel.licenseManager.isFree && landscapeItem.isPremium && !landscapeItem.unlocked
        val v = headerView ?: return
        val buttons = v.findViewById<ViewGroup>(R.id.buttons)
        ViewUtils.setVisibleOrGone(buttons, free)
        v.findViewById<ViewGroup>(R.id.videoSection).visibility =
            when (free) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        if (!free) return
        v.findViewById<TextView>(R.id.videoDescription).text = I18n.getRewardedVideoDescription(3)
        val videoButton = v.findViewById<MaterialButton>(R.id.videoButton).also {
            it.text = I18n.getRewardedVideoButtonLabel()
            it.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play_circle_outline_white_24dp)
            it.setOnClickListener(::onVideoButtonClicked)
        }
        fitButtonWidth(videoButton)
    }

    /**
     * Uses the same tag as the Logger calls in this class.
     */
    init {
        setLogTag(TAG)
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::LandscapeCardFragment"
    }
}
