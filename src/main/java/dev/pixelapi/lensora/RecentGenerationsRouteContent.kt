/*
 * Renders the recent-generations destination, whose only callback pops the back stack to return to
 * the entry beneath it.
 */
package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.pixelapi.lensora.ui.screens.RecentGenerationsScreen

internal class RecentGenerationsRouteContent(
    private val nav: NavHostController
) {
    
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RecentGenerationsScreen(
            onBack = { nav.popBackStack() }
        )
    }
}
