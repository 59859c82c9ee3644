/*
 * Function object that writes each received tone-match value into shared Compose state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class VfxComposeScreenToneSetter(
    private val toneMatch: MutableState<Float>
) : (Float) -> Unit {
  override fun invoke(value: Float) {
    toneMatch.value = value
  }
}
