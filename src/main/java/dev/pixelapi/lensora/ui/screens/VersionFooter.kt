/*
 * Lazy-list item lambda rendering a hard-coded build and credit line as a small centered footer.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * fillMaxWidth lets TextAlign.Center center the text across the whole row rather than within its
 * own width; padding is 16 dp above and 6 dp below, with 11 sp text.
 */
internal val VersionFooter: @Composable() (LazyItemScope.() -> Unit) = { Text("Lensora v1.2.5 (167)  -  PixelAPI by Northwind Studio",
        modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, textAlign = TextAlign.Center) }
