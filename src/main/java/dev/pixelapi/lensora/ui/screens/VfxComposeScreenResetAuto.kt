/*
 * Resets the user's shadow opacity and light angle by copying the current auto-derived values into
 * the adjustable states.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class VfxComposeScreenResetAuto(
    private val autoShadowOpacity: MutableState<Int>,
    private val shadowOpacity: MutableState<Int>,
    private val autoLightAngleDeg: MutableState<Float>,
    private val lightAngleDeg: MutableState<Float>,
    private val toneMatch: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        shadowOpacity.value = autoShadowOpacity.value
        lightAngleDeg.value = autoLightAngleDeg.value
        // Tone match has no auto state, so it returns to the fixed midpoint 0.5.
        toneMatch.value = 0.5f
    }
}
