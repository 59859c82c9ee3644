/*
 * Callback that pushes the profile destination onto the back stack.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenProfileAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("profile")
}
