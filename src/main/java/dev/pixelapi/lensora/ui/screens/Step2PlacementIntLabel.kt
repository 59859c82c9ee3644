/*
 * Formats a slider value as a whole number, truncating toward zero, e.g. 7.8f becomes "7".
 */
package dev.pixelapi.lensora.ui.screens

internal object Step2PlacementIntLabel : Function1<Float, String> {
    override fun invoke(value: Float): String = value.toInt().toString()
}
