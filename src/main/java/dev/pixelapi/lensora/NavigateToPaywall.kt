package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/** Navigates to the paywall screen. */
internal class NavigateToPaywall(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // No pop options are passed, so Back returns to the screen that opened the paywall.
        nav.navigate("paywall")
    }
}
