/*
 * Function object that pops one destination off the navigation backstack.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

internal class PopBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
