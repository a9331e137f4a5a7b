/*
 * Turns a pending faltkarta request into a route change exactly once.
 */
package se.seltalin.spar

import androidx.compose.runtime.MutableState

internal fun MainActivity.applyFaltkartaRoute(route: MutableState<String?>) {
    if (openFaltkarta) { route.value = "faltkarta"; openFaltkarta = false }
}
