/*
 * Text-change callback that writes each new value into the prompt state.
 */
package dev.pixelapi.lensora.ui.screens

internal class PromptChangeHandler(
    private val prompt: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
  override fun invoke(text: String) {
    writePrompt(prompt, text)
  }
}
