/*
 * Adapts ProBanner to a lazy-list item signature, forwarding the stored onPro callback on each
 * composition.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProBannerItem(
    private val onPro: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProBanner(onPro)
    }
}
