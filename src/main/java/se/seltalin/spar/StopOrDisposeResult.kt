/*
 * Supplies cleanup for a lifecycle start/stop effect, releasing the held resource through
 * closeResource when the lifecycle stops or the effect leaves composition.
 */
package se.seltalin.spar

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/** [LifecycleStopOrDisposeEffectResult] that closes [closeable] when the
 *  lifecycle stops or the effect leaves composition. Equivalent of
 *  calling `scope.onStopOrDispose { closeable?.close() }`. */
internal class StopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope,
    private val closeable: AutoCloseable?,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        // With a null closeable, nothing is released.
        if (closeable != null) closeResource(closeable)
    }
}
