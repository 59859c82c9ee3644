/*
 * Passes each saturation value unchanged to setSaturation with the held state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorSaturation(
    private val saturation: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(f: Float) { setSaturation(saturation, f) }
}
