package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.pixelapi.lensora.ui.screens.SignInScreen

/**
 * Sign-in screen opened as a regular destination. Both closing it and a
 * successful sign-in pop back to the previous screen.
 */
@OptIn(ExperimentalAnimationApi::class)
class SignInRoute(
    private val nav: NavHostController,
) : (@Composable (AnimatedContentScope, NavBackStackEntry) -> Unit) {
    /**
     * The scope and back stack entry are unused, so this screen does not depend on route
     * arguments.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Close and success both pop one entry, so a signed-in user returns to the screen that
        // opened sign-in.
        SignInScreen(
            onBack = SignInBackAction(nav),
            onDone = SignInDismissAction(nav),
            requiredFirstRun = false,
        )
    }
}
