package catalog

/** The create row: whether it shows its create and try buttons. */
class CreateItem(@JvmField val hasButtons: Boolean)
