package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Writes the editor's box straight into state without clamping.
 */
internal class VfxComposeScreenBboxSetter(
    private val bbox: MutableState<Box4?>
) : (Box4) -> Unit {
  override fun invoke(box: Box4) {
    bbox.value = box
  }
}
