package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Click handler that selects mode m by writing it into musicMode.
 */
internal class MusicModeOnClick(
    val m: String,
    val musicMode: MutableState<String>
) : Function0<Unit> {
  override fun invoke() {
    musicMode.value = m
  }
}
