/*
 * Callback that pushes the recents destination onto the back stack.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenRecentsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("recents")
}
