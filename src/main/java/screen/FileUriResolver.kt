package screen

import android.net.Uri
import androidx.core.content.FileProvider
import config.LibConfig
import core.AppContext
import java.io.File

/** The content URI, served by the app's FileProvider, of a file in the app's files folder. */
object FileUriResolver {
    fun resolve(name: String): Uri {
        val context = AppContext.get().context
        // getUriForFile throws IllegalArgumentException if the file's folder is not among the
        // provider's configured paths.
        return FileProvider.getUriForFile(context, LibConfig.fileProviderAuthority, File(context.filesDir, name))
    }
}
