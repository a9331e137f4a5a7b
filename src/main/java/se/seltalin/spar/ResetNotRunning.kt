/*
 * Sets the given Compose int state back to zero, clearing the count.
 */
package se.seltalin.spar

import androidx.compose.runtime.MutableIntState

suspend fun resetNotRunning(notRunning: MutableIntState) {
    notRunning.intValue = 0
}
