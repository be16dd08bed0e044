package sky

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import catalog.LandscapeCard
import config.LibConfig
import core.AppContext
import core.Logger
import eraser.SkyEraserResult
import java.io.File
import rs.lib.mp.event.Signal
import ui.EditResult
import yo.lib.skyeraser.colorkill.ColorKiller

/**
 * Edits the photo of a landscape of the user's own: erases its sky with the colour killer, from a
 * tap at the top of the photo, where the sky is, into the landscape's picture (photo.png, the sky
 * transparent); or hands the picture to the device's photo editor (to edit it, or to cut its sky
 * by hand) or to a share, through [editResultEvent]. An edited landscape is then to be selected:
 * [landscapeSelectedEvent].
 */
class SkyEraserHelper {
    /** A screen to open for an edit or a share. */
    val editResultEvent = Signal<EditResult>()

    /** The id of the landscape that was edited. */
    val landscapeSelectedEvent = Signal<String>()

    private var editedCard: LandscapeCard? = null

    fun eraseSky(card: LandscapeCard) = erase(card, false)

    fun autoEraseSky(card: LandscapeCard) = erase(card, true)

    fun editLandscape(card: LandscapeCard) = edit(card)

    fun shareLandscape(card: LandscapeCard) {
        val picture = findPicture(card) ?: return
        editResultEvent.dispatch(EditResult(contentUri(picture).toString(), mapOf("action" to Intent.ACTION_SEND), 11))
    }

    /** The edited picture that the photo editor gave back becomes the landscape's picture. */
    fun applyResult(result: SkyEraserResult) {
        // The card is cleared before any step that may return, so each edit is applied at most
        // once and a second result is ignored.
        val card = editedCard ?: return
        editedCard = null
        // A result without a picture uri, or a landscape without a local folder, is dropped.
        val uri = Uri.parse(result.pictureUri ?: return)
        val folder = File(card.info?.localPath ?: return)
        // A uri that cannot be opened or decoded leaves the picture as it was.
        val bitmap = AppContext.get().context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        // Overwrites photo.png; photo.jpg is never changed.
        save(bitmap, File(folder, PICTURE))
        landscapeSelectedEvent.dispatch(card.landscapeId)
    }

    fun clear() {
        editResultEvent.removeAll()
        landscapeSelectedEvent.removeAll()
    }

    private fun erase(card: LandscapeCard, auto: Boolean) {
        val info = card.info ?: return
        val folder = File(info.localPath ?: return)
        val photo = BitmapFactory.decodeFile(File(folder, PHOTO).path) ?: return
        // The killer reads an ARGB_8888 source and writes into its mutable copy, so the photo's
        // bitmap itself stays as decoded.
        val source = photo.copy(Bitmap.Config.ARGB_8888, false)
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        // a photo's copy is opaque: the erased sky is to be transparent
        result.setHasAlpha(true)
        val killer = ColorKiller(0)
        killer.setSourceBitmap(source)
        killer.setResultBitmap(result)
        // The sky is sought at the top centre, for example x 500 in a 1000-wide photo. If the kill
        // fails, nothing is saved or marked.
        if (!killer.killColorAt(source.width / 2f, 0f)) return
        save(result, File(folder, PICTURE))
        Logger.info("SkyEraserHelper", "sky erased: ${card.landscapeId}")
        // Marked only after the picture is saved, so the flag never describes an unsaved erase.
        info.defaultView.manifest.wasSkyAutoMasked = auto
        info.apply()
        landscapeSelectedEvent.dispatch(card.landscapeId)
    }

    private fun edit(card: LandscapeCard) {
        val picture = findPicture(card) ?: return
        // Kept for applyResult; a later edit replaces it, so only the last edit's result applies.
        editedCard = card
        editResultEvent.dispatch(EditResult(contentUri(picture).toString(), mapOf("action" to Intent.ACTION_EDIT), 4))
    }

    /** The landscape's picture as edited, else its photo. */
    private fun findPicture(card: LandscapeCard): File? {
        val folder = File(card.info?.localPath ?: return null)
        // photo.png comes first, as it holds the erased or edited picture; photo.jpg is used when
        // there is none, and null when neither exists.
        return File(folder, PICTURE).takeIf { it.exists() } ?: File(folder, PHOTO).takeIf { it.exists() }
    }

    private fun contentUri(file: File): Uri = FileProvider.getUriForFile(AppContext.get().context, LibConfig.fileProviderAuthority, file)

    private fun save(bitmap: Bitmap, file: File) {
        // PNG keeps the transparent sky; being lossless, PNG ignores the quality of 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private const val PHOTO = "photo.jpg"
        private const val PICTURE = "photo.png"
    }
}
