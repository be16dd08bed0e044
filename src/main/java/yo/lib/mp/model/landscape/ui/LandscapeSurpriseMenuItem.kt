package yo.lib.mp.model.landscape.ui

/** A surprise in a landscape's menu: its label and emoji. */
class LandscapeSurpriseMenuItem(val label: String, val emoji: String?)
