/*
 * Runs tap detection with an empty onTap callback, so taps that reach this handler are detected
 * and then trigger nothing.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without acting on them.
internal object AppDialogNoTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
