/*
 * Bundles caller-supplied callbacks into one value, with save left null unless provided.
 */
package se.seltalin.spar.ui

/**
 * onShare is a suspend function, so it can only be invoked from a coroutine.
 */
class TrackActions(
    val onRename: (String) -> Unit,
    val onArchive: (Boolean) -> Unit,
    val onDelete: () -> Unit,
    val onShare: suspend () -> Unit,
    val onBack: () -> Unit,
    /** Saves as GPX, or null when not available. */
    val save: SaveGpx? = null,
)
