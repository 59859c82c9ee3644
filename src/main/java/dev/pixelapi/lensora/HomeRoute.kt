/*
 * Draws the home destination, handing HomeScreen one callback per destination it can open, each
 * wrapping the same NavHostController.
 */
package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.pixelapi.lensora.ui.screens.HomeScreen

@OptIn(ExperimentalAnimationApi::class)
class HomeRoute(
    private val nav: NavHostController,
) : (@Composable (AnimatedContentScope, NavBackStackEntry) -> Unit) {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // New action objects are built on every invoke; each calls navigate with a fixed route,
        // except onTool, which appends the tool id.
        HomeScreen(
            onTool = OpenToolAction(nav),
            onAllTools = OpenAllToolsAction(nav),
            onLocalStudio = OpenLocalStudioAction(nav),
            onPro = OpenPaywallAction(nav),
            onProfile = OpenProfileAction(nav),
            onGallery = OpenRecentsAction(nav),
        )
    }
}
