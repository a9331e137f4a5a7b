/*
 * Runs work as a coroutine body and resets the running flag in finally, so a failure or a
 * cancellation still clears it.
 */
package se.seltalin.spar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LaunchOnceWork(
    private val work: suspend () -> Unit,
    private val running: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            work()
        } finally {
            running.value = false
        }
    }
}
