package ui.cover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.lifecycle.ViewModel
import core.AppContext
import app.actions.CoverActions
import app.actions.CoverSizes
import app.coroutine.CoroutineErrors
import app.util.UrlOpener
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import cover.CoverController
import image.loadBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import catalog.LandscapeCard as LandscapeItem
import core.Logger as Log2
import rs.lib.mp.event.EventListeners as Listeners
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.pixi.Size
import util.ThreadChecks
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.File

/**
 * ViewModel for the cover screen.
 *
 * Loads a cover bitmap for a given LandscapeItem:
 *
 * 1. **Preview** — a low-res cover loaded through Picasso (bundled asset for native landscapes,
 *    thumbnail URL for remote ones), delivered through [bitmapCallback].
 * 2. **Offline cover** — Picasso with OFFLINE cache policy.
 * 3. **High-res cover** — loaded through CoverActions when the offline load yields nothing.
 *
 * Local and content-URL landscapes are loaded through the CoverController instead.
 *
 * The bitmap of the last [coverResult] is recycled when the ViewModel is cleared.
 */
class CoverViewModel : ViewModel() {
    companion object {
        private const val LOG_ID = "CoverViewModel"
    }

    private val appContext: Context
        get() = AppContext.getInstance().getContext()

    /** The landscape item whose cover is loaded. */
    lateinit var landscapeItem: LandscapeItem

    /** True while any loading stage is in progress. */
    val loading = ObservableValue(false)

    /**
     * The cover loading result, or null while nothing has been loaded.
     * The fragment observes this to reveal the cover.
     */
    val coverResult = ObservableValue<LoadingResult?>(null)

    /** Photo author from the default view manifest. Updated after manifest loads for non-native items. */
    val photoAuthor = ObservableValue<String?>(null)

    /** True when the landscape has a night view. */
    val hasNightView = ObservableValue(false)

    private val coverSource = CoverActions()
    private val thumbnailSize: Int by lazy { CoverSizes.getThumbnailSize(appContext) }
    private val coverController = CoverController(appContext)
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    private var loadJob: Job? = null

    /** Opens the photo author's link. Null when the manifest names no author. */
    private var retryCallback: (() -> Unit)? = null

    /** Invoked with each preview bitmap as it becomes available. */
    var bitmapCallback: ((Bitmap) -> Unit)? = null

    private val thumbnailEvent =
        Listeners.create { bitmap: Bitmap? ->
            Log2.log(LOG_ID, "onThumbnailLoadResult: $bitmap")
            // A controller thumbnail counts as a preview and continues to the high-res stage. A
            // null thumbnail ends loading with no result.
            if (bitmap != null) {
                bitmapCallback?.invoke(bitmap)
                loadHighResCover(landscapeItem)
            } else {
                setLoading(false)
                coverResult.setValue(null)
            }
        }

    init {
        // The controller renders a square preview with the same edge length as the remote
        // thumbnail resize.
        coverController.setSize(Size(thumbnailSize, thumbnailSize))
        coverController.onResult.add(thumbnailEvent)

        coverSource.loadingState.addListener(
            Listeners.create { isLoading: Boolean? ->
                setLoading(isLoading ?: error("Required value was null."))
            },
        )

        // Every CoverActions result is published, including a null bitmap, so observers can tell a
        // failed load apart from one still in progress.
        coverSource.onCoverLoaded.add(
            Listeners.create { cover: Bitmap? ->
                Log2.log(LOG_ID, "onLoadingFinished: ok=${cover != null}")
                setLoading(false)
                coverResult.setValue(LoadingResult(bitmap = cover))
            },
        )
    }

    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the strong reference
     * that keeps the preview callback alive for the ViewModel's lifetime.
     */
    private val picassoTarget = ThumbnailTarget()

    private fun applyLandscapeInfo(landscapeInfo: LandscapeInfo) {
        val photoAuthorValue = landscapeInfo.manifest.defaultView.photoAuthor
        photoAuthor.setValue(photoAuthorValue)
        // The author link callback is only replaced when an author is named. Otherwise the
        // previous callback is left in place.
        if (!photoAuthorValue.isNullOrEmpty()) {
            val photoUrl = landscapeInfo.manifest.defaultView.photoUrl
            retryCallback = { UrlOpener.open(photoUrl) }
        }

        val hasNight = landscapeInfo.manifest.hasView(LandscapeViewInfo.ID_NIGHT)
        hasNightView.setValue(hasNight)
    }

    private fun setLoading(v: Boolean) {
        // Writing only on change avoids duplicate notifications to observers when several stages
        // report the same state.
        if (v != loading.getValue()) {
            loading.setValue(v)
            Log2.log(LOG_ID, "setIsLoading: $v")
        }
    }

    private fun cancelManifestLoad() {
        val task = manifestLoadTask
        if (task != null) {
            // Listeners are removed before cancelling so that a finish signal raised by cancel
            // cannot apply stale manifest data.
            task.onFinishSignal.clearListeners()
            task.cancel()
            manifestLoadTask = null
        }
    }

    /**
     * Binds landscape info from the manifest. Called immediately for native landscapes
     * (manifest already in memory) and asynchronously after startManifestLoad() completes
     * for all others.
     */
    private fun loadLandscapeInfo() {
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            startManifestLoad()
        } else {
            val landscapeInfo = LandscapeInfoCollection.get(landscapeItem.landscapeId)
            if (landscapeInfo != null) applyLandscapeInfo(landscapeInfo)
        }
    }

    /**
     * Starts an async manifest load for [landscapeItem] and updates ViewModel state
     * when the manifest arrives.
     */
    private fun startManifestLoad() {
        // Only one manifest load runs at a time. Later calls are ignored until the running task
        // finishes or is cancelled.
        if (manifestLoadTask != null) return
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.addListener(
            Listeners.create {
                if (task.isSuccess) {
                    val landscape = LandscapeInfoCollection.get(landscapeItem.landscapeId)
                    if (landscape != null) {
                        // Info already attached to the item is kept. Only a missing one is filled
                        // from the collection.
                        if (landscapeItem.info == null) {
                            landscapeItem.info = landscape
                        }
                        applyLandscapeInfo(landscape)
                    }
                }
                // The reference is cleared whether or not the load succeeded, so a later loadCover
                // can start a new manifest load.
                manifestLoadTask = null
            },
        )
        manifestLoadTask = task
        task.start()
    }

    /**
     * Loads the cover from the Picasso cache using the OFFLINE policy.
     * Returns the bitmap if found, null otherwise.
     */
    private suspend fun performOfflineImageLoadWithPicasso(url: String): Bitmap? =
        withContext(Dispatchers.Default) {
            Picasso
                .get()
                .load(url)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                .loadBitmap()
        }

    /**
     * Loads the cover for [landscapeItem].
     *
     * Local and content-URL landscapes go through the CoverController.
     * Otherwise a low-res preview is requested through Picasso, while the full cover is
     * loaded offline from the Picasso cache; when that misses, the high-res cover is
     * loaded through CoverActions.
     */
    fun loadCover() {
        Log2.log(LOG_ID, "loadCover: $landscapeItem")
        // Callers must wait until loading returns to false before calling again. A second call
        // while a stage is running throws instead of starting a parallel load.
        if (loading.getValue()) error("Already loading")
        ThreadChecks.assertThread()
        setLoading(true)

        // The same target is reused for every load, so a preview still pending from the previous
        // item is cancelled before its listener is replaced.
        Picasso.get().cancelRequest(picassoTarget)
        loadLandscapeInfo()

        val id = landscapeItem.landscapeId
        val coverUrl: String =
            when {
                LandscapeInfo.isRemote(id) -> {
                    val url =
                        LandscapeServer.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")

                    val landscapeDir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
                    // The remote cover is looked up as a local file in the landscape directory,
                    // named after the last path segment of the download URI. For example, a URI
                    // ending in photo.jpg maps to landscapeDir/photo.jpg.
                    Uri.fromFile(
                        File(
                            File(landscapeDir.getPath()),
                            Uri.parse(url).lastPathSegment ?: error("Required value was null."),
                        ),
                    ).toString()
                }
                LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id) -> {
                    coverController.load(landscapeItem)
                    // For local and content-URL items, loading stays true here until
                    // thumbnailEvent receives the controller result. No offline or Picasso stage
                    // runs for them.
                    return
                }
                LandscapeInfo.isNative(id) -> {
                    CoverActions.findCoverUrl(landscapeItem)
                        ?: error("Required value was null.")
                }
                else -> error("Required value was null.")
            }

        if (LandscapeInfo.isNative(id)) {
            val path = "file:///android_asset/landscape/cover/${NativeLandscapeIds.findShortId(id)}.jpg"
            picassoTarget.listener = { bitmap: Bitmap ->
                Log2.log(LOG_ID, "onBitmapLoaded: lowResNativeCover")
                bitmapCallback?.invoke(bitmap)
            }
            Picasso.get().load(path).into(picassoTarget)
        } else if (LandscapeInfo.isRemote(id)) {
            picassoTarget.listener = { bitmap: Bitmap ->
                Log2.log(LOG_ID, "onBitmapLoaded: lowResRemoteCover")
                bitmapCallback?.invoke(bitmap)
            }
            Picasso
                .get()
                .load(landscapeItem.thumbnailUrl)
                .centerCrop()
                .resize(thumbnailSize, thumbnailSize)
                .into(picassoTarget)
        }

        loadJob =
            CoroutineScope(CoroutineErrors.exceptionHandler + Dispatchers.Main).launch {
                val bitmap = performOfflineImageLoadWithPicasso(coverUrl)
                if (bitmap != null) {
                    setLoading(false)
                    // A cache hit makes the low-res preview redundant, so the preview is cancelled
                    // and cannot call bitmapCallback after the full cover is published.
                    Picasso.get().cancelRequest(picassoTarget)
                    coverResult.setValue(LoadingResult(bitmap = bitmap, instantReveal = true))
                } else {
                    // Fallback to high resolution cover load
                    loadHighResCover(landscapeItem)
                }
            }
    }

    /**
     * Loads High resolution Cover using Cover Actions.
     */
    fun loadHighResCover(landscapeItem: LandscapeItem) {
        Log2.log(LOG_ID, "loadHighResCover:")
        // Both a controller thumbnail and an offline miss call this method, so a request made
        // while CoverActions is already loading is dropped rather than restarted.
        if (coverSource.loadingState.requireValue()) {
            Log2.log(LOG_ID, "loadHighResCover: already loading")
            return
        }
        coverSource.load(landscapeItem)
    }

    fun retry() {
        retryCallback?.invoke()
    }

    /**
     * Replaces the landscape info with an externally-loaded [landscapeInfo].
     */
    fun updateLandscapeInfo(landscapeInfo: LandscapeInfo) {
        applyLandscapeInfo(landscapeInfo)
    }

    /** Clears view-bound callbacks without destroying loading state. */
    fun clearCallbacks() {
        // Loading jobs and CoverActions keep running, so results still reach coverResult after the
        // view detaches.
        bitmapCallback = null
        Picasso.get().cancelRequest(picassoTarget)
        cancelManifestLoad()
    }

    override fun onCleared() {
        cancelManifestLoad()
        loadJob?.cancel()
        loadJob = null
        coverController.onResult.removeAll()
        coverController.dispose()
        bitmapCallback = null
        coverSource.dispose()
        loading.dispose()

        // Recycle the bitmap of the last result
        val result = coverResult.getValue()
        if (result != null) {
            // The value is cleared before recycling so that no observer receives a recycled
            // bitmap.
            coverResult.setValue(null)
            result.bitmap?.let { bitmap ->
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
        coverResult.dispose()
        photoAuthor.dispose()
        hasNightView.dispose()
    }

    class ThumbnailTarget : Target {
        var listener: ((Bitmap) -> Unit)? = null

        override fun onBitmapLoaded(
            bitmap: Bitmap?,
            from: Picasso.LoadedFrom?,
        ) {
            // Without a listener the loaded bitmap is dropped, and a null bitmap is ignored.
            val l = this.listener ?: return
            if (bitmap != null) l(bitmap)
        }

        override fun onBitmapFailed(
            e: Exception?,
            errorDrawable: Drawable?,
        ) {
            // no-op
        }

        override fun onPrepareLoad(placeholder: Drawable?) {
            // no-op
        }
    }
}
