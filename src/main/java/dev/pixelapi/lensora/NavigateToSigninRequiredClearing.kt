/*
 * Navigates to signin_required, applying the navigation options held in PopUpToRootOptions.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

internal class NavigateToSigninRequiredClearing(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("signin_required", PopUpToRootOptions)
    }
}
