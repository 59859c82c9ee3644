package dev.pixelapi.lensora.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Top bar navigation: a text button that runs [onBack].
 */
internal class VfxVideoBackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The button only forwards the click, and the caller decides what going back means.
        TextButton(onClick = onBack) {
            Text("Back")
        }
    }
}
