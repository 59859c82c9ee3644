/*
 * No-argument callable that navigates to "signin_required", applying popUpTo(0) in the same
 * navigation.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

private class NavigateToSignInAction(
    private val nav: NavHostController
) : () -> Unit {
    override operator fun invoke() {
        nav.navigate("signin_required") {
            popUpTo(0)
        }
    }
}
