/*
 * Formats a value with two decimals in the default locale, e.g. 0.456f gives "0.46".
 */
package dev.pixelapi.lensora.ui.screens

internal object Step2PlacementTwoDecimalLabel : Function1<Float, String> {
    override fun invoke(value: Float): String = "%.2f".format(value)
}
