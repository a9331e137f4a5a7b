package se.seltalin.spar.ui

/** What a status label shows. */
data class StatusText(
    val tone: Tone,
    /** The headline. */
    val word: String,
    /** The figure, or null when there is none. */
    val number: String?,
    /** The sentence. */
    val detail: String,
)
