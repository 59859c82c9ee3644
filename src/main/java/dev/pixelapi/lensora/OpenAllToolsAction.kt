/*
 * Callback that pushes the alltools destination onto the back stack.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenAllToolsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("alltools")
}
