package cover

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import catalog.LandscapeCard
import rs.lib.mp.event.EventListeners
import ui.cover.CoverViewModel
import ui.cover.LoadingResult
import yo.app.R

/**
 * The cover of a landscape card, its photo large: the preview first, then the cover itself, as the
 * card's CoverViewModel loads them. Headless: the card attaches it to the cover's view.
 */
class CoverFragment : Fragment() {
    private var imageView: ImageView? = null
    /**
     * Looked up on each use, scoped to the parent fragment, so this is the card's model and not
     * this fragment's.
     */
    private val viewModel: CoverViewModel
        get() = ViewModelProvider(requireParentFragment()).get(CoverViewModel::class.java)

    /**
     * Kept in a field so onDestroy removes this same listener.
     */
    private val resultListener = EventListeners.create<LoadingResult?> { result ->
        result?.bitmap?.let { imageView?.setImageBitmap(it) }
    }

    fun attachView(view: View) {
        imageView = view.findViewById(R.id.cover)
        val viewModel = viewModel
        viewModel.bitmapCallback = { imageView?.setImageBitmap(it) }
        viewModel.coverResult.addListener(resultListener)
        // The listener is added before the current value is read, so a result arriving in between
        // is not missed; with no cover yet, loading starts.
        viewModel.coverResult.getValue()?.bitmap?.let { imageView?.setImageBitmap(it) } ?: refresh()
    }

    /** Loads the cover again, unless it is being loaded. */
    fun refresh() {
        val viewModel = viewModel
        // A load that is under way is not started again.
        if (viewModel.loading.getValue()) return
        // The item comes from the arguments set by newInstance; a fragment made any other way
        // fails here.
        viewModel.landscapeItem = requireNotNull(requireArguments().getParcelable<LandscapeCard>("item"))
        viewModel.loadCover()
    }

    override fun onDestroy() {
        imageView = null
        // The parent fragment, and so the view model, can only be reached while this fragment is
        // added.
        if (isAdded) {
            viewModel.coverResult.removeListener(resultListener)
            viewModel.clearCallbacks()
        }
        super.onDestroy()
    }

    companion object {
        fun newInstance(item: LandscapeCard): CoverFragment = CoverFragment().apply {
            arguments = Bundle().apply { putParcelable("item", item) }
        }
    }
}
