/*
 * No-argument callable that pops the current destination off the back stack.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

private class PopBackStackAction10(
    private val nav: NavHostController
) : () -> Unit {
    override operator fun invoke() { nav.popBackStack() }
}
