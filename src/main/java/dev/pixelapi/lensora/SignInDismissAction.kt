/*
 * Pops one entry; SignInRoute passes it as onDone after sign-in.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class SignInDismissAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
