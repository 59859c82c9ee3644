/*
 * Shows a resolution string unchanged, except that exactly "4k" is displayed as "4K".
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ResolutionLabel(resolution: String) {
    Text(if (resolution == "4k") "4K" else resolution)
}
