/*
 * Lazy-list item lambda that renders HeroPitch with no arguments.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val HeroPitchItem: @Composable() (LazyItemScope.() -> Unit) = { HeroPitch() }
