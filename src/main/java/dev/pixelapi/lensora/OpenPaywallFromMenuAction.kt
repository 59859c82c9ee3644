/*
 * Pushes paywall, the same route OpenPaywallAction also navigates to.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenPaywallFromMenuAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("paywall")
}
