/*
 * Callback that pushes the settings destination onto the back stack.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenSettingsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("settings")
}
