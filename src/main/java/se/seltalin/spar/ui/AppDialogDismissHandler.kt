/*
 * Dismisses a dialog on a tap: the handler runs tap detection in its pointer input scope and calls
 * onDismiss for each tap.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AppDialogDismissHandler(
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onDismiss() })
    }
}
