package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ResolutionLabel(r: String) {
    // Only "4k" is recapitalised; every other value shows unchanged.
    Text(if (r == "4k") "4K" else r)
}
