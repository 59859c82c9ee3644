/*
 * Button text for the background pick: a prompt while bgUri is null, else a check mark plus the
 * last path segment or "selected".
 */
package dev.pixelapi.lensora.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.Step1InputsBgLabel(
    bgUri: Uri?,
) {
    Text(text = if (bgUri == null) "Choose image (optional)…" else "✓ ${bgUri.lastPathSegment ?: "selected"}")
}
