/*
 * Renders the all-tools destination: picking a tool navigates to the "tool/<id>" route built from
 * its id, and back pops the navigation back stack.
 */
package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.pixelapi.lensora.ui.screens.AllToolsScreen

internal class AllToolsRouteContent(
    private val nav: NavHostController
) {
    
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AllToolsScreen(
            onOpenTool = { toolId -> nav.navigate("tool/$toolId") },
            onBack = { nav.popBackStack() }
        )
    }
}
