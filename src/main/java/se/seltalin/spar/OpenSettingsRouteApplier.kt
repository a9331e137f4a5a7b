/*
 * Turns a pending settings request into a route change exactly once.
 */
package se.seltalin.spar

import androidx.compose.runtime.MutableState

/** Consume a pending "open settings" request: a one-shot route change. */
internal fun MainActivity.applyOpenSettingsRoute(route: MutableState<String?>) {
    // Clearing the flag keeps later calls from reopening settings.
    if (openSettings) { route.value = "settings"; openSettings = false }
}
