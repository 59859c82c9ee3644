/*
 * Pops one entry; SignInRoute passes it as the onBack callback.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class SignInBackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
