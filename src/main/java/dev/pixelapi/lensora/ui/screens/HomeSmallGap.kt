/*
 * Lazy-list item lambda emitting an empty 2 dp tall Spacer; as an item, it takes a list slot like
 * any content row.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val HomeSmallGap: @Composable() (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(2.dp)) }
