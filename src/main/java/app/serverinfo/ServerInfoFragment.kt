/*
 * Shows a landscape item's server-side like count, download count and a like toggle, loading that
 * data on background tasks. bindView must run once the view exists; it sets the downloads
 * section's visibility and calls loadServerInfo, whose ServerInfoTask callback merges the fetched
 * info into the shared LandscapeInfo from LandscapeInfoCollection and redraws both sections.
 * Toggling the like control starts a LikeTask, with the controls disabled until its callback
 * copies the new likes count into the same LandscapeInfo. onDestroyView detaches and cancels any
 * running task.
 */
package app.serverinfo

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import yo.app.R
import catalog.LandscapeCard as LandscapeItem
import core.DevFlags
import core.Logger
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task
import text.CountFormatter
import viewutil.ViewUtils as ViewUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.lib.mp.model.landscape.api.common.LandscapeWebClient

class ServerInfoFragment: Fragment() {

  /**
   * Fetches server info for item.serverId; item is lateinit and must be assigned before start.
   * getResult stays null until doRun sets it, and also when the client returns null.
   */
  class ServerInfoTask : ResultTask<ServerLandscapeInfo>() {
    lateinit var item: LandscapeItem
    private var info: ServerLandscapeInfo? = null

    override fun getResult(): ServerLandscapeInfo? {
      return info
    }

    override fun doRun() {
      val client = LandscapeWebClient()
      setInfo(client.getInfo(item.serverId))
    }

    fun setInfo(value: ServerLandscapeInfo?) {
      info = value
    }
  }

  /**
   * The constructor flag picks between the like and dislike calls; only the likes count of the
   * returned info is used by the fragment.
   */
  class LikeTask(private val liked: Boolean) : ResultTask<ServerLandscapeInfo>() {
    lateinit var item: LandscapeItem
    private var result: ServerLandscapeInfo? = null

    override fun getResult(): ServerLandscapeInfo? {
      return result
    }

    override fun doRun() {
      val client = LandscapeWebClient()
      setResult(if (liked) client.like(item.serverId) else client.dislike(item.serverId))
    }

    fun setResult(value: ServerLandscapeInfo?) {
      result = value
    }
  }

  private val TAG = "ServerInfoFragment"
  private lateinit var rootView: ViewGroup
  /**
   * Non-null only while a like request is running; onLikeChanged asserts it is null before
   * starting another.
   */
  private var likeTask: Task? = null
  /**
   * Non-null while a load is running, so a repeated loadServerInfo call only shows the loading
   * state instead of starting a second fetch.
   */
  private var loadTask: Task? = null
  private var serverInfo: ServerLandscapeInfo? = null

  private fun getLikeButton(): CompoundButton {
    return rootView.findViewById<View>(R.id.like_button) as CompoundButton
  }

  private fun getLikeCountView(): TextView {
    return getLikesSection().findViewById<View>(R.id.like_count) as TextView
  }

  private fun getLikeCountStub(): View {
    return getLikesSection().findViewById<View>(R.id.like_count_stub)
  }

  private fun getProgressView(): View {
    return getLikesSection().findViewById<View>(R.id.progress)
  }

  private fun getLikesSection(): View {
    return rootView.findViewById<View>(R.id.likes_section)
  }

  private fun getDownloadsCountView(): TextView {
    return getDownloadsSection().findViewById<View>(R.id.downloads_count) as TextView
  }

  private fun getDownloadsLoadingView(): View {
    return getDownloadsSection().findViewById<View>(R.id.downloads_count_loading)
  }

  private fun getDownloadsSection(): View {
    return rootView.findViewById<View>(R.id.downloads)
  }

  // Attaches the cached landscape info to the item, registering a new one when missing.
  private val item: LandscapeItem
    get() {
      // Rebuilt from the arguments on every access, so it throws IllegalStateException when the
      // fragment was not created through newInstance.
      val result = checkNotNull(arguments?.getParcelable<LandscapeItem>("item"))
      var info = LandscapeInfoCollection.get(result.landscapeId)
      if (info == null) {
        info = LandscapeInfo(result.landscapeId)
        LandscapeInfoCollection.put(info)
      }
      result.info = info
      return result
    }

  /**
   * Must be the first call after the view is created, because every view getter reads rootView.
   */
  fun bindView(view: View) {
    rootView = view as ViewGroup
    ViewUtil.setVisible(getDownloadsSection(), canDownload())
    loadServerInfo()
  }

  override fun onDestroyView() {
    // Listeners are removed before cancelling so a finish signal raised afterwards cannot run
    // callbacks that touch the destroyed view.
    likeTask?.let {
      it.onFinishSignal.removeAll()
      it.cancel()
      likeTask = null
    }
    loadTask?.let {
      it.onFinishSignal.removeAll()
      it.cancel()
      loadTask = null
    }
    super.onDestroyView()
  }

  private fun canDownload(): Boolean {
    val mapId = item.mapId
    // A mapId of "native" hides downloads; any other value, null included, gives true because the
    // comparison is made on the literal.
    return !("native" == mapId)
  }

  private fun loadServerInfo() {
    Logger.info(TAG, "loadServerInfo: " + item)
    if (loadTask != null) {
      showLoading()
      return
    }
    val serverInfo = serverInfo
    if (serverInfo == null) {
      showLoading()
      val task = ServerInfoTask()
      task.item = item
      task.onFinishSignal.add {
        showLoaded()
        val info: ServerLandscapeInfo? = task.getResult()
        if (info != null) {
          val landscapeInfo = checkNotNull(task.item.info)
          // The fetched info replaces the cached one, so the premium flag of the earlier cached
          // info is copied onto it first to keep it.
          landscapeInfo.getServerInfo()?.let {
            info.setPremium(it.isPremium())
          }
          landscapeInfo.setServerInfo(info)
          landscapeInfo.invalidateAll()
          landscapeInfo.apply()
        }
        updateServerInfoSection()
        // Cleared only after the UI update, so a loadServerInfo call made inside that update still
        // sees the load as running.
        loadTask = null
      }
      loadTask = task
      loadTask!!.start()
      return
    }
    showLoaded()
    updateServerInfoSection()
  }

  private fun setLikesClickable(clickable: Boolean) {
    getLikesSection().isClickable = clickable
    getLikeButton().isClickable = clickable
  }

  private fun onLikeChanged(liked: Boolean) {
    Logger.info(TAG, "onLikeChanged: liked=$liked")
    // Only one like request may run; the controls are made unclickable below, and
    // updateLikesSection detaches the checked listener while syncing, so this should not trip.
    check(likeTask == null)
    ViewUtil.setVisible(getProgressView(), true)
    ViewUtil.setVisible(getLikeButton(), false)
    setLikesClickable(false)
    val task = LikeTask(liked)
    task.item = item
    task.onFinishSignal.add {
      val info: ServerLandscapeInfo? = task.getResult()
      if (info != null) {
        val landscapeInfo = checkNotNull(task.item.info)
        if (liked) {
          landscapeInfo.like()
        } else {
          landscapeInfo.disLike()
        }
        // In debug builds a missing cached server info fails fast; otherwise a fresh
        // ServerLandscapeInfo carrying only the likes count is stored.
        if (DevFlags.isDebug && landscapeInfo.getServerInfo() == null) throw IllegalStateException("Required value was null.")
        val serverInfo = landscapeInfo.getServerInfo() ?: ServerLandscapeInfo()
        // Only the likes count comes from the response; other fields such as downloads and premium
        // keep their cached values.
        serverInfo.setLikesCount(info.getLikesCount())
        landscapeInfo.setServerInfo(serverInfo)
        landscapeInfo.invalidateAll()
        landscapeInfo.apply()
      }
      ViewUtil.setVisible(getProgressView(), false)
      ViewUtil.setVisible(getLikeButton(), true)
      setLikesClickable(true)
      updateLikesSection()
      likeTask = null
    }
    likeTask = task
    likeTask!!.start()
  }

  private fun setDownloadsLoading(loading: Boolean) {
    ViewUtil.setVisible(getDownloadsLoadingView(), loading)
    ViewUtil.setVisible(getDownloadsCountView(), !loading)
  }

  private fun showLoaded() {
    setLikesLoading(false)
    setDownloadsLoading(false)
    setLikesClickable(true)
  }

  private fun showLoading() {
    setLikesLoading(true)
    setDownloadsLoading(true)
    setLikesClickable(false)
  }

  private fun setLikesLoading(loading: Boolean) {
    ViewUtil.setVisible(getLikeCountView(), !loading)
    ViewUtil.setVisible(getLikeCountStub(), loading)
  }

  private fun updateLikesSection() {
    val activity: FragmentActivity = requireActivity()
    // Below API 23 the like button background drawable is set explicitly here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      getLikeButton().background = ContextCompat.getDrawable(activity, R.drawable.like_button_background)
    }
    val landscapeInfo = checkNotNull(item.info)
    // The listener is detached while isChecked is synced to the cached state; otherwise setting it
    // would call onLikeChanged and send a like request nobody asked for.
    getLikeButton().setOnCheckedChangeListener(null)
    getLikeButton().isChecked = landscapeInfo.isLiked()
    getLikeButton().setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
      override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        onLikeCheckedChanged(button, checked)
      }
    })
    getLikesSection().setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        onLikeSectionClick(view)
      }
    })
    // Shown when no server info is cached yet, for example after a failed fetch.
    var countString = "?"
    val serverInfo = landscapeInfo.getServerInfo()
    serverInfo?.let {
      countString = CountFormatter.format(it.getLikesCount())
    }
    getLikeCountView().text = countString
    Logger.info(TAG, "updateLikesSection: liked=${landscapeInfo.isLiked()}, count=$countString")
  }

  private fun onLikeCheckedChanged(button: CompoundButton, checked: Boolean) {
    onLikeChanged(checked)
  }

  private fun onLikeSectionClick(view: View?) {
    // Flipping isChecked fires the checked listener, so a click on the section takes the same path
    // as tapping the button.
    getLikeButton().isChecked = !getLikeButton().isChecked
  }


  private fun updateServerInfoSection() {
    updateLikesSection()
    val landscapeInfo = checkNotNull(item.info)
    val serverInfo = landscapeInfo.getServerInfo()
    // Same view as getDownloadsSection; its visibility is reapplied here after every load.
    val downloadsView = rootView.findViewById<View>(R.id.downloads)
    ViewUtil.setVisible(downloadsView, canDownload())
    var countString = "?"
    // CountFormatter turns the raw count into display text; without server info the text stays
    // "?".
    if (serverInfo != null) countString = CountFormatter.format(serverInfo.getDownloadsCount())
    downloadsView.findViewById<TextView>(R.id.downloads_count).text = countString
    Logger.info(TAG, "updateServerInfoSection: downloads=$countString")
  }

  companion object {
    /**
     * Stores the item under the "item" key that the item getter reads back.
     */
    fun newInstance(item: LandscapeItem): ServerInfoFragment {
      val fragment: ServerInfoFragment = ServerInfoFragment()
      val bundle: Bundle = Bundle()
      bundle.putParcelable("item", item)
      fragment.arguments = bundle
      return fragment
    }
  }
}
