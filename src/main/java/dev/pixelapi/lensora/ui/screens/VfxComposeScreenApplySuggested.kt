/*
 * Click action that puts the suggested placement box back into bbox, when a suggestion exists.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class VfxComposeScreenApplySuggested(
    private val suggestedBox: MutableState<BoundingBox?>,
    private val bbox: MutableState<BoundingBox?>,
    private val angleDeg: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        val suggested = suggestedBox.value
        if (suggested != null) {
            bbox.value = suggested.copy()
        }
        // The angle resets even without a suggestion, leaving the box in place but unrotated.
        angleDeg.value = 0f
    }
}
