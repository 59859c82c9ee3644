/*
 * Lazy-list item that renders RecentResultsStrip from a shared MutableState list of recent
 * generations, with onGallery passed straight through.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.network.PixelApi

internal class RecentResultsItem(
    private val onGallery: () -> Unit,
    private val recentItems: MutableState<List<PixelApi.RecentGen>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading recentItems.value during composition subscribes this item, so assigning a new
        // list elsewhere recomposes the strip.
        RecentResultsStrip(recentItems.value, onGallery)
    }
}
