/*
 * Lazy-list item lambda rendering a fixed bold heading in the onBackground color at 14 sp.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Padding is uneven: 4 dp at start and top, 2 dp at bottom and none at the end, keeping the
 * heading close to the next item.
 */
internal val PickAMagicHeading: @Composable() (LazyItemScope.() -> Unit) = {
    Text("Pick a magic ✨",
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold)
  }
