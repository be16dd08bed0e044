package ui

/** An action that a screen offers, by its menu id, with its label. */
class ToolbarAction(val id: Int, val label: String)
