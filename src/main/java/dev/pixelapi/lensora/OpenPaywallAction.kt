/*
 * Callback that pushes paywall; PaywallRoute pops it again on back.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenPaywallAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("paywall")
}
