/*
 * Button text for the foreground pick: a prompt while fgUri is null, else a check mark plus the
 * last path segment or "selected".
 */
package dev.pixelapi.lensora.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.Step1InputsFgLabel(
    fgUri: Uri?,
) {
    Text(text = if (fgUri == null) "Choose image…" else "✓ ${fgUri.lastPathSegment ?: "selected"}")
}
