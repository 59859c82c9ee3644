package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Callable value-change handler that stores each new text into prompt.
 */
internal class PromptChangeHandler(
    val prompt: MutableState<String>
) : Function1<String, Unit> {
  override fun invoke(it: String) {
    prompt.value = it
  }
}
