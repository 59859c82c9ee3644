package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/**
 * Pops the whole backstack to root and navigates to the signin-required
 * screen.
 */
internal class NavigateToSigninRequiredPopUp(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // The backstack is cleared first, so Back from the signin-required screen cannot return to
        // the screen that sent the user there.
        nav.navigate("signin_required", PopUpToRoot)
    }
}
