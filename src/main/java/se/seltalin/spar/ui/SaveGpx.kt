package se.seltalin.spar.ui

// Wrap-up flow for "Save GPX": [where] describes the save location (null when
// it is unknown), and [run] performs the save.
class SaveGpx(val where: String?, val run: suspend () -> Unit)
