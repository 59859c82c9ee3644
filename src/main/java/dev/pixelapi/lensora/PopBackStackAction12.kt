package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/**
 * Callable action that pops one entry from the back stack.
 */
private class PopBackStackAction12(
    private val nav: NavHostController
) : () -> Unit {
    override operator fun invoke() { nav.popBackStack() }
}
