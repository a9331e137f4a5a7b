package se.seltalin.spar.ui

import androidx.compose.ui.graphics.Color

/** Colors for the status states. */
data class StatusColors(
    val searching: StatusColor,
    val ready: StatusColor,
    val poor: StatusColor,
    val lost: StatusColor,
    val neutral: StatusColor,
    /** Text color for the ready state. */
    val readyText: Color,
    /** Text color for the lost state. */
    val lostText: Color,
)
