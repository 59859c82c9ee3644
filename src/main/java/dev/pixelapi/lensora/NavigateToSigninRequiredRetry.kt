/*
 * Navigates to signin_required, first popping via PopUpToRootBuilder, which calls popUpTo(0).
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

internal class NavigateToSigninRequiredRetry(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("signin_required", PopUpToRootBuilder)
    }
}
