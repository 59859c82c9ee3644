/*
 * Top-bar report action for the vfx-compose tool that passes the current final URL, which may be
 * null, to ContentReportButton.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.ui.components.ContentReportButton

@Composable
internal fun RowScope.VfxComposeScreenTopBarReport(
    finalUrl: MutableState<String?>,
) {
    ContentReportButton(
        toolId = "vfx-compose",
        contentUrl = finalUrl.value,
    )
}
