/*
 * Formats a degree value for display, truncating toward zero, e.g. 45.9f gives "45°".
 */
package dev.pixelapi.lensora.ui.screens

internal object Step2PlacementDegreeLabel : Function1<Float, String> {
    override fun invoke(degrees: Float): String = "${degrees.toInt()}°"
}
