/*
 * Search icon lambda tinted with the theme's accent color; with contentDescription set to null,
 * accessibility services treat it as decorative.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import dev.pixelapi.lensora.ui.theme.accent

internal val HomeSearchIcon: @Composable() (() -> Unit) = {
    Icon(imageVector = Icons.Default.Search,
        contentDescription = null,
        tint = accent)
  }
