/*
 * Passes each warmth value unchanged to setWarmth with the held state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorWarmth(
    private val warmth: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(value: Float) { setWarmth(warmth, value) }
}
