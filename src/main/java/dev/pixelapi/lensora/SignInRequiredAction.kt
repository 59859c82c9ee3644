/*
 * Navigates to signin_required with PopUpToRootOptions applied to the back stack.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class SignInRequiredAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("signin_required", PopUpToRootOptions)
}
