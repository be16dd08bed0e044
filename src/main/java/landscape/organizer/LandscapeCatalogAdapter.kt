/*
 * setCategories flattens the categories into rows. A landscape category becomes one row per card,
 * and any other category becomes a single row without a card. The row's view type chooses the
 * holder class, and binding dispatches on that class. One BannerController serves every banner
 * row.
 */
package landscape.organizer

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.callback.BaseLandscapeViewHolder
import app.callback.BaseViewHolder
import catalog.CategoryViewItem
import catalog.LandscapeCard
import ui.control.BannerViewHolder
import ui.control.CreateLandscapeViewHolder
import ui.control.ImageBinder
import ui.control.ItemListener
import ui.control.LandscapeViewHolder
import ui.control.RandomLandscapeViewHolder
import ui.control.ViewController
import yo.app.R
import yo.app.view.ads.BannerController

/**
 * The rows of the landscape catalog: a row for each landscape of a category, or one row for the
 * whole category when it is the random, banner or create row. The create row needs its controller.
 */
class LandscapeCatalogAdapter(
    private val binder: ImageBinder,
    private val listener: ItemListener,
    private val createController: ViewController? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A row's card is null unless the row comes from a landscape category.
     */
    private class Row(val category: CategoryViewItem, val card: LandscapeCard?)

    private val rows = ArrayList<Row>()
    private val bannerController = BannerController()

    fun setCategories(categories: List<CategoryViewItem>) {
        rows.clear()
        for (category in categories) {
            // For example, the categories random, a landscape category with three cards, and
            // create give five rows: random, the three cards, then create.
            if (category.viewType == CategoryViewItem.VIEW_TYPE_LANDSCAPE) category.items.forEach { rows.add(Row(category, it)) }
            else rows.add(Row(category, null))
        }
        /**
         * Every row is rebuilt, so the whole list is refreshed.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].category.viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            CategoryViewItem.VIEW_TYPE_RANDOM -> RandomLandscapeViewHolder(inflater.inflate(R.layout.random_landscape_item, parent, false), listener)
            CategoryViewItem.VIEW_TYPE_BANNER -> BannerViewHolder(inflater.inflate(R.layout.banner_item, parent, false), bannerController)
            // If a create row arrives when no controller was passed, checkNotNull throws
            // IllegalStateException.
            CategoryViewItem.VIEW_TYPE_CREATE -> CreateLandscapeViewHolder(inflater.inflate(R.layout.create_landscape_item, parent, false), checkNotNull(createController))
            else -> LandscapeViewHolder(inflater.inflate(R.layout.landscape_item, parent, false), binder)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // The branches are tried in order, and a holder that matches none stays unbound.
        // checkNotNull throws if a landscape holder lands on a row without a card.
        when (holder) {
            is BaseLandscapeViewHolder -> holder.bind(position, row.category, checkNotNull(row.card))
            is CreateLandscapeViewHolder -> holder.bind()
            is BaseViewHolder -> holder.bind(position, row.category)
        }
    }
}
