package se.seltalin.spar.ui

// A stalled recording: [lastPointT] is the time of the last point, or null if
// there is none yet.
class Stalled(val lastPointT: Long?, val onResume: () -> Unit, val onEnd: () -> Unit)
