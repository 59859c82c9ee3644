/*
 * Builds the splash route's composable body; once the splash reports done, it navigates home, and
 * popUpTo(0) clears the entries beneath it.
 */
package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun splashRouteContent(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    dev.pixelapi.lensora.ui.screens.SplashScreen(onDone = {
        nav.navigate("home") { popUpTo(0) }
    })
}
