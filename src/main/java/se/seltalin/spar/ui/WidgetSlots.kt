/*
 * Shared composable lambdas for widgets, held once in an object: two empty content slots and a
 * back-arrow icon.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import se.seltalin.spar.R

internal object WidgetSlots {
    /**
     * Empty column content that adds nothing to the layout.
     */
    internal val emptyColumn: @Composable ColumnScope.() -> Unit = {}

    /**
     * Draws the ic_back drawable at 32 dp, described as "Back" for accessibility and tinted
     * onSurface.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_back), "Back", Modifier.size(32.dp),
            MaterialTheme.colorScheme.onSurface)
    }

    internal val empty: @Composable () -> Unit = {}
}
