package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Click handler that selects mode by writing it into musicMode.
 */
internal class MusicModeOnClick(
    val mode: String,
    val musicMode: MutableState<String>
) : Function0<Unit> {
  override fun invoke() {
    musicMode.value = mode
  }
}
