package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember

import dev.pixelapi.lensora.network.PixelApi

// Row content for each recent generation; tapping a row opens it in the viewer.
class RecentItemContent(
    private val items: List<PixelApi.RecentGen>,
    private val viewing: androidx.compose.runtime.MutableState<PixelApi.RecentGen?>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be in range for items.
        val item = items[index]
        // Remembered so the same lambda is passed to RecentRow on each recomposition; it captures
        // viewing from the first composition only.
        val onOpen = remember { { gen: PixelApi.RecentGen -> viewing.value = gen } }
        RecentRow(item, onTap = onOpen)
    }
}
