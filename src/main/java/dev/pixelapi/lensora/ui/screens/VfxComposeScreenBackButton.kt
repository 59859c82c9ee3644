/*
 * Top-bar text button labelled "Back" that calls onBack directly when clicked.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun VfxComposeScreenBackButton(
    onBack: () -> Unit,
) {
    TextButton(
        onClick = onBack,
    ) {
        Text("Back")
    }
}
