package landscape.organizer

import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.list.LandscapeCardFactory
import catalog.CreateItem
import catalog.LandscapeCard
import com.squareup.picasso.Picasso
import data.DataItem
import data.ViewState
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import locale.FeatureFlags
import ui.control.ImageBinder
import ui.control.ItemListener
import ui.control.ViewController
import yo.app.R
import app.host.YoHost
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.ServerShowcase
import yo.lib.mp.model.location.LocationId

/**
 * The landscape organizer: the catalog of landscapes by category. A tap on a landscape returns its
 * id (EXTRA_LANDSCAPE_ID) to the caller, which selects it for the location (EXTRA_LOCATION_ID); a
 * locked one is not picked. A long press opens the landscape's card, whose Open picks it too. The
 * create row makes a landscape of the user's own from a picture that Android's picker gives.
 */
class LandscapeOrganizerActivity : AppCompatActivity(), ImageBinder, ItemListener, ViewController {
    private lateinit var adapter: LandscapeCatalogAdapter
    private lateinit var locationId: String
    private var showcase: ServerShowcase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = FeatureFlags.localize("Landscape")
        setContentView(R.layout.landscape_organizer)
        // Without the extra, the home location is used.
        locationId = intent.getStringExtra(EXTRA_LOCATION_ID) ?: LocationId.HOME
        adapter = LandscapeCatalogAdapter(this, this, this)
        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // The catalog shows at once without remote categories and is rebuilt when the showcase
        // arrives.
        showCatalog()
        val task = LoadShowcaseTask()
        task.onFinishSignal.add {
            showcase = task.showcase
            // The task may finish after the activity is gone. The showcase is still stored, but
            // nothing is rebuilt.
            if (!isDestroyed) showCatalog()
        }
        task.start()
    }

    private fun showCatalog() {
        val model = YoModel
        // The location id is resolved first, then the landscape chosen for it.
        val selectedId = model.landscapeManager.resolveLandscapeIdForLocationId(YoHost.getInstance().model.locationManager.resolveId(locationId))
        adapter.setCategories(LandscapeCatalog.build(selectedId, model.landscapeManager.randomController.currentId, showcase, model.isFree()))
    }

    private fun pick(card: LandscapeCard) {
        // A locked card (premium on a free licence) is ignored, and the activity stays open.
        if (card.isLocked) return
        setResult(RESULT_OK, Intent().putExtra(EXTRA_LANDSCAPE_ID, card.landscapeId))
        finish()
    }

    /**
     * Only bindImage does work here; the other ImageBinder calls do nothing.
     */
    override fun canBind(position: Int, item: DataItem): Boolean = true

    override fun bind(position: Int, item: DataItem) {
    }

    override fun bindItem(item: DataItem) {
    }

    override fun bindImage(position: Int, item: DataItem, view: ImageView) {
        Picasso.get().load((item as LandscapeCard).thumbnailUrl).placeholder(R.drawable.placeholder).into(view)
    }

    override fun unbind(vh: DataItem) {
    }

    override fun onClick(position: Int, item: DataItem) {
        pick(item as LandscapeCard)
    }

    override fun onLongClick(position: Int, item: DataItem): Boolean {
        openCard(item as LandscapeCard)
        return true
    }

    private fun openCard(card: LandscapeCard) {
        // Falls back to the raw id when the location does not resolve.
        val resolvedId = YoHost.getInstance().model.locationManager.resolveId(locationId) ?: locationId
        // Home is judged on the raw id, not the resolved one.
        val args = LandscapeArgsFactory.createArgs(resolvedId, locationId == LocationId.HOME, card)
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, LandscapeCardDialogActivity::class.java).putExtras(args), REQUEST_CARD)
    }

    /** The create row asks Android's picker for a picture. */
    private fun pickPhoto() {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO)
    }

    /**
     * Makes a landscape of the user's own from the picture: a new folder under the own landscapes'
     * path with the picture as its photo and a manifest that names it after the picture; its card opens.
     */
    private fun createLandscape(picture: android.net.Uri) {
        // The name is the picker's display name, else the URI's last segment, else "photo",
        // without extension. For example, "beach.png" gives "beach".
        val name = (contentResolver.query(picture, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: picture.lastPathSegment ?: "photo").substringBeforeLast('.')
        // The timestamp gives each picture a folder of its own.
        val folder = File(filesDir, "landscapes/photo_" + System.currentTimeMillis())
        folder.mkdirs()
        // The bytes are copied as they are into photo.jpg, whatever the picture's format. A null
        // stream throws.
        checkNotNull(contentResolver.openInputStream(picture)).use { input -> File(folder, "photo.jpg").outputStream().use { input.copyTo(it) } }
        // The manifest holds the name and a day view with wantSky true.
        val manifest = JsonObject(mapOf("name" to JsonPrimitive(name), "views" to JsonObject(mapOf("day" to JsonObject(mapOf("wantSky" to JsonPrimitive(true)))))))
        File(folder, LandscapeManifestLoadTask.FILE_NAME).writeText(manifest.toString())
        val info = LandscapeInfo("file://" + folder.path)
        // The info reads the JSON in memory rather than the file just written.
        info.manifest.read(manifest)
        info.hasManifest = true
        LandscapeInfoCollection.put(info)
        // The rebuild lists the new landscape among the user's own before its card opens.
        showCatalog()
        openCard(LandscapeCardFactory.factory.create("author", info))
    }

    /** The card's Open picks its landscape; an edit or a removal shows the catalog again. A picked picture makes a landscape. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PHOTO) {
            // A cancelled pick or one without data does nothing.
            data?.data?.takeIf { resultCode == RESULT_OK }?.let { createLandscape(it) }
            return
        }
        if (requestCode != REQUEST_CARD) return
        // The card returns the chosen landscape id as the result's data URI.
        val id = data?.data?.toString()
        // Any result other than OK with an id, or a cancel (for example an edit or a removal),
        // rebuilds the catalog.
        if (resultCode == RESULT_OK && id != null) {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_LANDSCAPE_ID, id))
            finish()
        } else if (resultCode != RESULT_CANCELED) {
            showCatalog()
        }
    }

    /** The random row. */
    override fun onItemClick(type: Int, item: DataItem) {
        pick(item as LandscapeCard)
    }

    // ----- the create row

    /** No file tells what the row's second button does: the row has no buttons. */
    override fun getCreateItem(): CreateItem = CreateItem(false)

    /**
     * Both the row itself and its create action open the picker.
     */
    override fun onCreate() = pickPhoto()

    override fun onItem() = pickPhoto()

    override fun onTrial() {
    }

    override fun showButtons(buttons: View) {
        // The buttons are always shown, and hideButtons leaves them so.
        buttons.visibility = View.VISIBLE
    }

    override fun hideButtons() {
    }

    override fun setView(view: View) {
    }

    override fun show() {
    }

    override fun hide() {
    }

    override fun getState(): ViewState? = null

    override fun dispose() {
    }

    override fun update() {
    }

    companion object {
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
        /**
         * These codes only need to differ from each other within this activity.
         */
        private const val REQUEST_CARD = 1
        private const val REQUEST_PHOTO = 2
    }
}
