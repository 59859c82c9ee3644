/*
 * Function object that stores each received bounding box into shared nullable Compose state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class VfxComposeScreenBboxSetter(
    private val bbox: MutableState<BoundingBox?>
) : (BoundingBox) -> Unit {
  override fun invoke(box: BoundingBox) {
    bbox.value = box
  }
}
