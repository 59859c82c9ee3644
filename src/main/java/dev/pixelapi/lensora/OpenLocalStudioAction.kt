/*
 * Callback that pushes the localstudio destination onto the back stack.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenLocalStudioAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("localstudio")
}
