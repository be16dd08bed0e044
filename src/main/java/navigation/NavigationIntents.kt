package navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import eraser.SkyEraserResult

/** Intents of the screens that an edit opens: another app's, on a picture. */
object NavigationIntents {
    /**
     * An intent of the args' "action" (ACTION_VIEW when none) on the picture, with the args, that
     * lets the other app read and write the picture.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createIntent(context: Context, uri: Uri, args: Bundle): Intent {
        // All args become extras, "action" among them.
        val intent = Intent(args.getString("action") ?: Intent.ACTION_VIEW).putExtras(args)
        // ACTION_SEND carries the picture as EXTRA_STREAM. Every other action takes it as data.
        if (intent.action == Intent.ACTION_SEND) intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, uri) else intent.setDataAndType(uri, "image/*")
        // Without these flags the other app cannot open a content uri it does not own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return intent
    }

    /** What the screen gave back: the edited picture. */
    fun parseResult(data: Intent): SkyEraserResult = SkyEraserResult(data.data?.toString())
}
