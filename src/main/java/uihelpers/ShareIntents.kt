package uihelpers

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import config.LibConfig
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

object ShareIntents {
    /** A share of a landscape of the user's own: its picture (its photo), for another app to read. */
    fun create(context: Context, info: LandscapeInfo): Intent {
        // checkNotNull throws IllegalStateException for a landscape that has no local folder.
        val folder = File(checkNotNull(info.localPath))
        // When both exist, photo.png is shared; otherwise photo.jpg is.
        val picture = File(folder, "photo.png").takeIf { it.exists() } ?: File(folder, "photo.jpg")
        // getUriForFile throws unless the file lies in a path that this authority's provider
        // shares.
        val uri = FileProvider.getUriForFile(context, LibConfig.fileProviderAuthority, picture)
        val intent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the app that is picked open the content uri.
        return Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)
    }
}
