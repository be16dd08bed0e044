package cardmodel

/** The card's "Where to show the landscape?" row: whether it shows, and the choice made. */
class BindingPropertyState(val isVisible: Boolean, val summary: String?)
