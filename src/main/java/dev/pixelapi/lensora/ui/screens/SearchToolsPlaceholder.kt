/*
 * Receiver-less lambda showing fixed hint text in the theme's onSurfaceVariant color, shaped to
 * fit a text field placeholder slot.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SearchToolsPlaceholder: @Composable() (() -> Unit) = {
    Text("Search tools…",
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}
