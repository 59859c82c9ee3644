package dev.pixelapi.lensora

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.pixelapi.lensora.ui.screens.PaywallScreen

/**
 * Screen body for the `paywall` destination; going back from it pops one entry through
 * PopBackAction, so the previous screen shows again.
 */
@OptIn(ExperimentalAnimationApi::class)
class PaywallRoute(
    private val nav: NavHostController,
) : (@Composable (AnimatedContentScope, NavBackStackEntry) -> Unit) {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PaywallScreen(
            onBack = PopBackAction(nav),
        )
    }
}
