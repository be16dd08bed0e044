/*
 * Binds the single random-landscape row. It shows the category's first item with a localized title
 * and summary, and a square icon sized from a measured view. The icon first shows a placeholder
 * cut from a resource bitmap and cached for the holder. A coroutine on Main then fetches the
 * thumbnail on IO through Picasso, resized to the same square, and swaps it in. Clicks go to the
 * ItemListener with the layout position.
 */
package ui.control

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.callback.BaseViewHolder
import app.coroutine.CoroutineErrors
import yo.app.R
import viewutil.ViewUtils
import com.squareup.picasso.Picasso
import image.PicassoUtils
import locale.FeatureFlags
import catalog.CategoryViewItem
import catalog.LandscapeCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import transform.CropTransformation
import kotlin.math.roundToInt

class RandomLandscapeViewHolder(itemView: View, private val callback: ItemListener) :
    BaseViewHolder(itemView) {
    /**
     * Captured at construction; the resources getter below reads from it.
     */
    private val context: Context = itemView.context
    private val properties: View
    private val title: TextView
    private val summary: TextView
    private val newIcon: View
    private val icon: ImageView
    private var cachedDrawable: Drawable? = null

    @SuppressLint("ObsoleteSdkInt")
    override fun bind(position: Int, categoryViewItem: CategoryViewItem) {
        // The category must hold at least one item; only the first is shown.
        val item: LandscapeCard = categoryViewItem.items.get(0)
        val measureView = itemView.findViewById<View>(R.id.measure_view)
        ViewUtils.setVisible(properties, item.selected)
        val frame = itemView.findViewById<View>(R.id.random_frame)
        frame.isSelected = item.selected
        itemView.findViewById<View>(R.id.random_button).isSelected = item.selected
        itemView.setOnClickListener { view -> onClick(item, view) }
        title.text = FeatureFlags.localize("Random landscape")
        summary.text = FeatureFlags.localize("New landscape every day")
        newIcon.visibility = if (categoryViewItem.isNew) View.VISIBLE else View.GONE
        // Starts from the random_icon_size dimension. Above KitKat, measure(0, 0) measures
        // measure_view unconstrained and its height wins instead. For example, a measured height
        // of 96 px gives a 96 by 96 icon and frame.
        var size: Int = itemView.resources.getDimensionPixelSize(R.dimen.random_icon_size)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            measureView.measure(0, 0)
            size = measureView.measuredHeight
        }
        val height: Int = size
        val layoutParams = icon.layoutParams
        layoutParams.height = height
        layoutParams.width = height
        icon.layoutParams = layoutParams
        // New FrameLayout params replace whatever params the frame had, sizing it to the same
        // square.
        frame.layoutParams = FrameLayout.LayoutParams(height, height)
        val placeholder: Drawable = createPlaceholder(height)
        val transformWidth = resources.getDimensionPixelSize(R.dimen.random_transform_width)
        // Failures inside the launch go to CoroutineErrors.exceptionHandler. View updates run on
        // Main, while the blocking Picasso fetch runs on IO.
        CoroutineScope(CoroutineErrors.exceptionHandler + Dispatchers.Main)
            .launch {
                icon.setImageDrawable(placeholder)
                val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                    PicassoUtils.toBitmap(
                        Picasso.get()
                            .load(item.thumbnailUrl)
                            .transform(
                                CropTransformation(
                                    transformWidth, 0,
                                    CropTransformation.Side.LEFT
                                )
                            )
                            .centerCrop()
                            .resize(height, height)
                    )
                }
                // A null bitmap leaves the placeholder showing.
                if (bitmap != null) icon.setImageBitmap(bitmap)
            }
    }

    override val viewType: Int
        get() = 5

    private fun onClick(item: LandscapeCard, view: View) {
        callback.onItemClick(layoutPosition, item)
    }

    private fun createPlaceholder(size: Int): Drawable {
        // Built on the first call and then reused, so the first size fixes the placeholder and
        // later sizes get the cached drawable unchanged.
        if (null == cachedDrawable) {
            val srcDrawable: Drawable? =
                ContextCompat.getDrawable(itemView.context, R.drawable.random_placeholder)
            // The resource must be a BitmapDrawable; the cast fails on anything else, including
            // null.
            val sourceBitmap: Bitmap = (srcDrawable as BitmapDrawable).bitmap
            // Scales to the target height and keeps the aspect ratio. For example, a 200 by 100
            // source with size 50 gives a factor of 0.5 and a 100 by 50 bitmap.
            val scaleFactor = size.toFloat() / sourceBitmap.height
            val scaledBitmap: Bitmap = Bitmap.createScaledBitmap(
                sourceBitmap,
                (sourceBitmap.width * scaleFactor).roundToInt(), size, true
            )
            val idealBitmap: Bitmap
            idealBitmap = if (sourceBitmap.width > size) {
                // A wide source is cut to its horizontal middle; in the example the square starts
                // at x = (100 - 50) / 2 = 25.
                Bitmap.createBitmap(scaledBitmap, (scaledBitmap.width - size) / 2, 0, size, size)
            } else {
                Bitmap.createBitmap(scaledBitmap, 0, (scaledBitmap.height - size) / 2, size, size)
            }
            // The crop or the scale may hand back its own source, which is still in use.
            if (scaledBitmap !== idealBitmap && scaledBitmap !== sourceBitmap) scaledBitmap.recycle()
            cachedDrawable = BitmapDrawable(resources, idealBitmap)
        }
        // checkNotNull only narrows the type here, since the field was set above if it had been
        // null.
        return checkNotNull(cachedDrawable)
    }

    private val resources: Resources
        /**
         * Reads the captured context on every access.
         */
        private get() {
            return context.resources
        }

    /**
     * These views are found once; measure_view and random_frame are looked up again in each bind.
     */
    init {
        properties = itemView.findViewById<View>(R.id.properties)
        title = itemView.findViewById<TextView>(R.id.title)
        summary = itemView.findViewById<TextView>(R.id.summary)
        newIcon = itemView.findViewById<View>(R.id.iv_new)
        icon = itemView.findViewById<ImageView>(R.id.icon)
    }
}
