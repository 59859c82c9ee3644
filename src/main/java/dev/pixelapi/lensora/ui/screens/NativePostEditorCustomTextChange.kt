/*
 * Text-change callback that copies each edit of the custom-instruction field into shared state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class NativePostEditorCustomTextChange(
    private val customText: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) { customText.value = it }
}
