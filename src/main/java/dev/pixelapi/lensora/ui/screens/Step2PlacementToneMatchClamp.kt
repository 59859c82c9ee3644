/*
 * Forwards a tone-match value to its callback after clamping it into 0..1, e.g. 1.3f becomes 1f.
 */
package dev.pixelapi.lensora.ui.screens

internal class Step2PlacementToneMatchClamp(
    private val onToneMatchChange: (Float) -> Unit,
) : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        onToneMatchChange(value.coerceIn(0f, 1f))
    }
}
