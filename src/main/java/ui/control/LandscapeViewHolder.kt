/*
 * Binds one landscape card in a category grid through the ImageBinder model, which receives the
 * item, loads the thumbnail and handles clicks by position. bind() first hides every badge. It
 * then turns badges back on from either the unlocked-state flags or the plain locked flag, and
 * afterwards sets the title, selection, listeners and footer. Child views are found once in init.
 * A drawable passed to setPlaceholder replaces the lock badge image for locked items on the next
 * bind.
 */
package ui.control

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.callback.BaseLandscapeViewHolder
import yo.app.R
import viewutil.ViewUtils
import url.UrlUtils
import com.squareup.picasso.Picasso
import catalog.CategoryViewItem
import catalog.LandscapeCard
import device.ScreenInfo

class LandscapeViewHolder(itemView: View, private val model: ImageBinder) :
    BaseLandscapeViewHolder(itemView) {
    private val titleContainer: View
    private val title: TextView
    private val trialIcon: ImageView
    private val trialStandaloneIcon: ImageView
    private val picture: ImageView
    private val lockedIcon: ImageView
    private val newLockedIcon: ImageView
    private val newIcon: ImageView
    private val bottomRightIcon: ViewGroup
    private val footer: View
    private val properties: View
    private val footerText: TextView
    private var placeholderDrawable: Drawable? = null

    private fun onLongClick(item: LandscapeCard, view: View): Boolean {
        // Returns the model's answer to Android, where true marks the long click as consumed.
        // layoutPosition is read at click time, so it reflects moves made after bind.
        return model.onLongClick(layoutPosition, item)
    }

    private fun onClick(item: LandscapeCard, view: View) {
        model.onClick(layoutPosition, item)
    }

    override fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeCard) {
        model.bindItem(item)
        ViewUtils.setVisible(properties, item.selected)
        val thumbnailUrl: String = item.thumbnailUrl
        // Thumbnails load only when the category allows it and the URL is non-empty. Otherwise
        // Picasso loads a fixed file path with the placeholder resource, which also replaces any
        // earlier Picasso request into picture.
        if (categoryViewItem.loadThumbnails && !TextUtils.isEmpty(thumbnailUrl)) {
            model.bindImage(position, item, picture)
        } else {
            Picasso.get().load("file:///sdcard/nofileatall.jpg").placeholder(R.drawable.placeholder)
                .into(picture)
        }
        // The holder is recycled, so every badge is reset here and the branches below only switch
        // some back on.
        ViewUtils.setVisible(trialStandaloneIcon, false)
        ViewUtils.setVisible(trialIcon, false)
        ViewUtils.setVisible(lockedIcon, false)
        ViewUtils.setVisible(newLockedIcon, false)
        ViewUtils.setVisible(newIcon, false)
        // With usesUnlockState the lock badge follows unlocked. For example, isNew true and
        // unlocked false shows lockedIcon and newLockedIcon together, and newIcon stays hidden.
        if (item.usesUnlockState) {
            val newItem: Boolean = item.isNew
            val unlocked: Boolean = item.unlocked
            lockedIcon.visibility = if (unlocked) View.GONE else View.VISIBLE
            // Without a placeholder the layout's lock badge stays.
            if (!unlocked && placeholderDrawable != null) {
                lockedIcon.setImageDrawable(placeholderDrawable)
            }
            ViewUtils.setVisible(newLockedIcon, newItem && !unlocked)
            ViewUtils.setVisible(newIcon, newItem && unlocked)
        } else {
            // Here the three badges exclude each other. For example, isNew and isLocked both true
            // show only newLockedIcon.
            val newItem: Boolean = item.isNew
            val locked: Boolean = item.isLocked
            ViewUtils.setVisible(newIcon, newItem && !locked)
            ViewUtils.setVisible(lockedIcon, !newItem && locked)
            ViewUtils.setVisible(newLockedIcon, newItem && locked)
        }

        // Locked items never get a title, whatever showTitle says; the repeated isLocked test
        // below is therefore already implied.
        val hasTitle: Boolean = item.showTitle && !item.isLocked
        ViewUtils.setVisible(titleContainer, hasTitle)
        if (hasTitle && !item.isLocked) {
            val text: String = item.title
            // An empty title hides only the text; the container stays visible.
            title.visibility = if (!TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
            title.text = text
            val paddingStart = itemView.context.resources
                .getDimensionPixelSize(R.dimen.title_padding)
            val hasTrial: Boolean = item.trial
            ViewUtils.setVisible(trialIcon, hasTrial)
            // When the trial icon shows, the title starts flush against it; otherwise it gets
            // title_padding on the left.
            title.setPadding(
                if (hasTrial) 0 else paddingStart,
                title.paddingTop,
                title.paddingRight,
                title.paddingBottom
            )
        } else {
            // A trial item without a title shows only the standalone trial badge, clearing the new
            // and lock badges set above.
            if (item.trial) {
                ViewUtils.setVisible(newIcon, false)
                ViewUtils.setVisible(newLockedIcon, false)
                ViewUtils.setVisible(lockedIcon, false)
            }
            ViewUtils.setVisible(trialStandaloneIcon, item.trial)
        }
        // Listeners are cleared before selection and focus change, so those changes run with no
        // listeners attached; the new ones are added below.
        itemView.setOnLongClickListener(null)
        itemView.onFocusChangeListener = null
        itemView.setOnClickListener(null)
        itemView.isSelected = item.selected
        // On TV the selected card also requests input focus.
        if (ScreenInfo.isTv && item.selected) {
            itemView.isSelected = true
            itemView.requestFocus()
        }
        itemView.isActivated = item.activated
        itemView.setOnLongClickListener { view -> onLongClick(item, view) }
        itemView.setOnClickListener { view -> onClick(item, view) }
        // clipToOutline exists from Lollipop on and clips the picture to its outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            picture.clipToOutline = true
        }
        ViewUtils.setVisible(bottomRightIcon, item.showBottomRightIcon)
        ViewUtils.setVisible(footer, item.showFooter)
        if (item.showFooter) {
            footerText.text = UrlUtils.format(item.footerValue)
        }
    }

    /**
     * Only read inside bind, so a change takes effect on the next bind.
     */
    fun setPlaceholder(placeholderDrawable: Drawable?) {
        this.placeholderDrawable = placeholderDrawable
    }

    init {
        titleContainer = itemView.findViewById(R.id.title_container)
        // Title and footer text share the id text, so each is searched inside its own container to
        // get the right view.
        title = titleContainer.findViewById(R.id.text)
        trialIcon = titleContainer.findViewById(R.id.iv_trial)
        trialStandaloneIcon = itemView.findViewById(R.id.iv_trial_standalone)
        picture = itemView.findViewById(R.id.picture)
        lockedIcon = itemView.findViewById(R.id.iv_locked)
        newLockedIcon = itemView.findViewById(R.id.iv_new_locked)
        newIcon = itemView.findViewById(R.id.iv_new)
        bottomRightIcon = itemView.findViewById(R.id.bottom_right_icon)
        footer = itemView.findViewById(R.id.footer)
        properties = itemView.findViewById(R.id.properties)
        footerText = footer.findViewById(R.id.text)
    }
}
