package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.pixelapi.lensora.ui.screens.SignInScreen

/**
 * Sign-in screen where a successful sign-in returns to the previous screen,
 * or, with nothing to return to, opens `home` and removes `signin_required`
 * from the back stack.
 */
@OptIn(ExperimentalAnimationApi::class)
class SignInFallbackRoute(
    private val nav: NavHostController,
) : (@Composable (AnimatedContentScope, NavBackStackEntry) -> Unit) {
    /**
     * Reached after SignInRequiredAction has cleared the stack, so closing may leave nothing to
     * show.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SignInScreen(
            onBack = SignInCloseAction(nav),
            onDone = SignInFallbackAction(nav),
            requiredFirstRun = false,
        )
    }
}
