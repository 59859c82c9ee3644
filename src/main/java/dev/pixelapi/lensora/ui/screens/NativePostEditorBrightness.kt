/*
 * Passes each received brightness value unchanged to setBrightness with the held state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorBrightness(
    private val brightness: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(f: Float) { setBrightness(brightness, f) }
}
