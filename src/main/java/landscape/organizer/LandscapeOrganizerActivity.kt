package landscape.organizer

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import catalog.LandscapeCard
import com.squareup.picasso.Picasso
import data.DataItem
import locale.FeatureFlags
import ui.control.ImageBinder
import ui.control.ItemListener
import yo.app.R
import app.host.YoHost
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.ServerShowcase
import yo.lib.mp.model.location.LocationId

/**
 * The landscape organizer: the catalog of landscapes by category. A tap on a landscape returns its
 * id (EXTRA_LANDSCAPE_ID) to the caller, which selects it for the location (EXTRA_LOCATION_ID); a
 * locked one is not picked. A long press opens the landscape's card, whose Open picks it too.
 */
class LandscapeOrganizerActivity : AppCompatActivity(), ImageBinder, ItemListener {
    private lateinit var adapter: LandscapeCatalogAdapter
    private lateinit var locationId: String
    private var showcase: ServerShowcase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = FeatureFlags.localize("Landscape")
        setContentView(R.layout.landscape_organizer)
        locationId = intent.getStringExtra(EXTRA_LOCATION_ID) ?: LocationId.HOME
        adapter = LandscapeCatalogAdapter(this, this)
        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        showCatalog()
        val task = LoadShowcaseTask()
        task.onFinishSignal.add {
            showcase = task.showcase
            if (!isDestroyed) showCatalog()
        }
        task.start()
    }

    private fun showCatalog() {
        val model = YoModel
        val selectedId = model.landscapeManager.resolveLandscapeIdForLocationId(YoHost.getInstance().model.locationManager.resolveId(locationId))
        adapter.setCategories(LandscapeCatalog.build(selectedId, model.landscapeManager.randomController.currentId, showcase, model.isFree()))
    }

    private fun pick(card: LandscapeCard) {
        if (card.isLocked) return
        setResult(RESULT_OK, Intent().putExtra(EXTRA_LANDSCAPE_ID, card.landscapeId))
        finish()
    }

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
        val resolvedId = YoHost.getInstance().model.locationManager.resolveId(locationId) ?: locationId
        val args = LandscapeArgsFactory.createArgs(resolvedId, locationId == LocationId.HOME, item as LandscapeCard)
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, LandscapeCardDialogActivity::class.java).putExtras(args), REQUEST_CARD)
        return true
    }

    /** The card's Open picks its landscape; an edit or a removal shows the catalog again. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CARD) return
        val id = data?.data?.toString()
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

    companion object {
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
        private const val REQUEST_CARD = 1
    }
}
