package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.ui.components.ContentReportButton

@Composable
private fun RowScope.VfxComposeScreenTopBarReport(
    finalUrl: MutableState<String>,
) {
    // Reads the state at composition, so the button is recomposed when the final URL changes.
    ContentReportButton(
        screen = "vfx-compose",
        finalUrl = finalUrl.value,
    )
}
