package image

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import java.io.IOException

object PicassoUtils {
    /** Loads the request's bitmap on the calling thread (not the main one); null when it fails. */
    fun toBitmap(request: RequestCreator): Bitmap? = try {
        // This blocks until the bitmap loads. Only an IOException becomes null, and any other
        // exception reaches the caller.
        request.get()
    } catch (e: IOException) {
        null
    }
}

/** The request's bitmap, loaded on the calling thread (not the main one); null when it fails. */
fun RequestCreator.loadBitmap(): Bitmap? = PicassoUtils.toBitmap(this)
