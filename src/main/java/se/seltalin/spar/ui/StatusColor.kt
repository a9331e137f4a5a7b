package se.seltalin.spar.ui

import androidx.compose.ui.graphics.Color

// A status fill color paired with the color for text and icons drawn on it.
data class StatusColor(val fill: Color, val onFill: Color)
