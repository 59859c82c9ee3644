/*
 * Pushes the signin_required route on top of the existing backstack, with no options.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/** Navigates to the signin-required screen. */
internal class NavigateToSigninRequired(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("signin_required")
    }
}
