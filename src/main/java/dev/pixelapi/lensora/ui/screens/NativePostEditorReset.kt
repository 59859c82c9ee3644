/*
 * Sets brightness, contrast, saturation and warmth each back to 0f through their own setters, in
 * that order, every time it is invoked.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorReset(
    private val brightness: MutableState<Float>,
    private val contrast: MutableState<Float>,
    private val saturation: MutableState<Float>,
    private val warmth: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        setBrightness(brightness, 0f)
        setContrast(contrast, 0f)
        setSaturation(saturation, 0f)
        setWarmth(warmth, 0f)
    }
}
