/*
 * Renders the profile destination and maps each of its callbacks to a navigation route.
 */
package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.pixelapi.lensora.ui.screens.ProfileScreen

internal class ProfileRouteContent(
    private val nav: NavHostController
) {
    
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileScreen(
            onOpenCreate = {
                nav.navigate("alltools") { popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true }
            },
            onOpenLibrary = { nav.navigate("recents") { popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true } },
            onOpenFlagged = { nav.navigate("flagged") },
            onSignInClick = { nav.navigate("signin") },
            onSignedOut = { nav.navigate("home") { popUpTo(0) { inclusive = true }; launchSingleTop = true } }
        )
    }
}
