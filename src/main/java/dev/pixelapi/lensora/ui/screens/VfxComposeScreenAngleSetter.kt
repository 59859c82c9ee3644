/*
 * Function object that writes a rotation angle in degrees into shared Compose state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class VfxComposeScreenAngleSetter(
    private val angleDeg: MutableState<Float>
) : (Float) -> Unit {
  override fun invoke(degrees: Float) {
    angleDeg.value = degrees
  }
}
