/*
 * Builds the support chat route's composable body, whose back action pops one entry off the back
 * stack, returning to the screen below.
 */
package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun supportChatRouteContent(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    dev.pixelapi.lensora.ui.screens.SupportChatScreen(onBack = { nav.popBackStack() })
}
