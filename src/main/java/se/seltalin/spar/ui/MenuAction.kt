package se.seltalin.spar.ui

// A dropdown entry: label + action, optionally marked as dangerous.
class MenuAction(val label: String, val danger: Boolean = false, val onClick: () -> Unit)
