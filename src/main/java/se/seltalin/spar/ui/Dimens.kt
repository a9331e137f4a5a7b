/*
 * Sizes are in dp, so they scale with screen density; button sizes step down from primary 96
 * through secondary 64 to dialog 56.
 */
package se.seltalin.spar.ui

import androidx.compose.ui.unit.dp

// Shared sizes for buttons, rows, bars and spacing.
object Dimens {
    val primaryButton = 96.dp
    val secondaryButton = 64.dp
    val dialogButton = 56.dp
    val listRow = 80.dp
    val statusBand = 120.dp
    val topBar = 64.dp

    val gap = 16.dp
    val rowGap = 8.dp
    val gutter = 20.dp
}
