/*
 * Pops one back-stack entry, ignoring whether popBackStack succeeded.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class PopBackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
