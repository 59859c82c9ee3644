package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/** Returns to the previous screen, or goes home when there is nothing to return to. */
class SignInFallbackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // popBackStack returns false when nothing was popped, for example when sign-in is the only
        // entry after a stack reset.
        if (!nav.popBackStack()) {
            nav.navigate("home", HomeOptions)
        }
    }
}
