package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import catalog.LandscapeCard
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchPoint

/** Loads a landscape's thumbnail, cropped to [setSize], for the card beside the landscape's properties. */
class LandscapeThumbnailLoader(context: Context) {
    val loadedSignal = Signal<Bitmap>()
    /**
     * Zero until setSize is called, so set the size before load, because the resize reads it.
     */
    private var size = TouchPoint()

    // Picasso keeps a weak reference to its target: this one lives as long as the loader.
    private val target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) = loadedSignal.dispatch(bitmap)

        // A failed load dispatches nothing, and listeners get no signal.
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }

    fun setSize(size: TouchPoint) {
        this.size = size
    }

    fun load(item: LandscapeCard) {
        // Without a URL no request is made and nothing is dispatched.
        if (item.thumbnailUrl.isEmpty()) return
        Picasso.get().load(item.thumbnailUrl).resize(size.x.toInt(), size.y.toInt()).centerCrop().into(target)
    }

    fun dispose() {
        // Cancelling here stops a pending load from dispatching after dispose.
        Picasso.get().cancelRequest(target)
        loadedSignal.removeAll()
    }
}
