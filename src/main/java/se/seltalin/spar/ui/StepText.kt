package se.seltalin.spar.ui

/** Text for a step: headline, body and button label. */
internal class StepText(
    val headline: String,
    val body: String,
    val button: String,
)
