/*
 * Shared composable lambdas for the settings screen, each built once as an object field.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object SettingsScreenSlots {
    /**
     * Runs in a column scope and passes Body the automatic-mode note in the onSurfaceVariant
     * color.
     */
    internal val autoModeNote: @Composable ColumnScope.() -> Unit = {
        Body("Automatic never starts at home, and saves when you get there.",
            MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val noConfirm: @Composable () -> Unit = {}
}
