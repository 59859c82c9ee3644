/*
 * Formats the light angle in whole degrees, truncating toward zero, e.g. -30.6f gives "-30°".
 */
package dev.pixelapi.lensora.ui.screens

internal object Step2PlacementLightAngleLabel : Function1<Float, String> {
    override fun invoke(degrees: Float): String = "${degrees.toInt()}°"
}
