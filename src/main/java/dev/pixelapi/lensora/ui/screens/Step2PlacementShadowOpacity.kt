/*
 * Adapts a float slider callback to the integer opacity callback by truncating, e.g. 63.9f passes
 * 63.
 */
package dev.pixelapi.lensora.ui.screens

internal class Step2PlacementShadowOpacity(
    private val onShadowOpacityChange: (Int) -> Unit,
) : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        onShadowOpacityChange(value.toInt())
    }
}
