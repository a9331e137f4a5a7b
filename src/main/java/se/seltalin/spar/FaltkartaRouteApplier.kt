/*
 * Same one-shot pattern: a pending flag sets the faltkarta route, then clears.
 */
package se.seltalin.spar

import androidx.compose.runtime.MutableState

internal fun MainActivity.applyFaltkartaRoute(route: MutableState<String?>) {
    if (openFaltkarta) { route.value = "faltkarta"; openFaltkarta = false }
}
