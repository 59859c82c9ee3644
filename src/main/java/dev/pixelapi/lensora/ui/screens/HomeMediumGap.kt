/*
 * Lazy-list item lambda emitting an empty 4 dp tall Spacer, twice the height of HomeSmallGap and a
 * tenth of HomeBottomGap.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val HomeMediumGap: @Composable() (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(4.dp)) }
