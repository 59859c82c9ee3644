/*
 * Function object that replaces the shared light-angle state with each received degree value.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class VfxComposeScreenLightAngleSetter(
    private val lightAngleDeg: MutableState<Float>
) : (Float) -> Unit {
  override fun invoke(degrees: Float) {
    lightAngleDeg.value = degrees
  }
}
