/*
 * Passes each contrast value unchanged to setContrast with the held state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorContrast(
    private val contrast: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(f: Float) { setContrast(contrast, f) }
}
