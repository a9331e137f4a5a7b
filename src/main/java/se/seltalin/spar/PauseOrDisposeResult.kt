/*
 * Supplies the pause-or-dispose cleanup for a lifecycle resume/pause effect, which runs on pause
 * or on leaving composition and does nothing.
 */
package se.seltalin.spar

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** [LifecyclePauseOrDisposeEffectResult] that does nothing.
 *  Equivalent of `scope.onPauseOrDispose { }`. */
internal class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause.
    }
}
