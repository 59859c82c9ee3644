/*
 * Lazy-list item lambda emitting an empty Spacer 40 dp tall, the largest of the three fixed
 * vertical gap items beside it.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val HomeBottomGap: @Composable() (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(40.dp)) }
