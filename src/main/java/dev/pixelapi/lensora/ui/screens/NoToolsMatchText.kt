/*
 * Lazy-list item lambda showing a fixed message for a search that matches no tools, with sample
 * search terms in the text.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Uses onSurfaceVariant at 14 sp with 16 dp padding on every side, so the hint reads as secondary
 * text.
 */
internal val NoToolsMatchText: @Composable() (LazyItemScope.() -> Unit) = {
    Text("No tools match your search. Try “headshot”, “background”, “3D”…",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp)
  }
