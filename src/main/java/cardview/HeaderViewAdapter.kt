package cardview

import yo.app.R

/** The landscape card's header: its toolbar, cover, buttons, properties and server info. */
class HeaderViewAdapter(listener: OnBindListener) : SingleViewAdapter(R.layout.landscape_card_header, listener) {
    /** Binds the header again, as after a configuration change. */
    fun rebind() {
        // Position 0 is this adapter's only row.
        notifyItemChanged(0)
    }
}
