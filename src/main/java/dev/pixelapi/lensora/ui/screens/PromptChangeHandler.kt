package dev.pixelapi.lensora.ui.screens

/**
 * Callable value-change handler that stores each new text into prompt.
 */
internal class PromptChangeHandler(
    private val prompt: androidx.compose.runtime.MutableState<String>
) : kotlin.jvm.functions.Function1<String, Unit> {
  /**
   * Stores each edit as typed, with no trimming or validation.
   */
  override fun invoke(it: String) {
    writePrompt(prompt, it)
  }
}
