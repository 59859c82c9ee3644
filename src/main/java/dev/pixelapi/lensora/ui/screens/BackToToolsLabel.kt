/*
 * Row-scoped composable lambda that renders the fixed "Back to tools" text, wrapped by
 * AgeRestrictedScreenLabels.backToTools.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val BackToToolsLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Back to tools") }
