/*
 * Adds a report button to the top bar under the vfx-video tool id, passing the current resultUrl,
 * which may be null.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.ui.components.ContentReportButton

/**
 * Top bar actions: report button for the generated result.
 */
internal class VfxVideoTopBarActions(
    private val resultUrl: MutableState<String?>,
) {
    @Composable
    operator fun invoke(topBar: RowScope) {
        ContentReportButton(
            toolId = "vfx-video",
            contentUrl = resultUrl.value,
        )
    }
}
