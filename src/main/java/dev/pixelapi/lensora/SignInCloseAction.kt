/*
 * Pops one entry; SignInFallbackRoute passes it as the back callback.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class SignInCloseAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
