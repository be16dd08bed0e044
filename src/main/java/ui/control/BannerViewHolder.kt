/*
 * Holds a banner row in the list; binding and disposal do nothing, and it always reports view type
 * 6.
 */
package ui.control

import yo.app.view.ads.BannerController
import android.view.View
import app.callback.BaseViewHolder
import catalog.CategoryViewItem

class BannerViewHolder(itemView: View, bannerController: BannerController) :
    BaseViewHolder(itemView) {
    override fun bind(position: Int, categoryViewItem: CategoryViewItem) {}
    override val viewType: Int
        get() = 6

    fun dispose() {}
}
