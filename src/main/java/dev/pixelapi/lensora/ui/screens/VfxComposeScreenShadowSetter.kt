/*
 * Function object that stores each received shadow opacity integer into shared Compose state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class VfxComposeScreenShadowSetter(
    private val shadowOpacity: MutableState<Int>
) : (Int) -> Unit {
  override fun invoke(opacity: Int) {
    shadowOpacity.value = opacity
  }
}
