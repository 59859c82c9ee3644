/*
 * Exposes the controller's back-stack pop as a plain no-argument callback, dropping its Boolean
 * result.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val nav: NavHostController) : Function0<Unit> {
    override operator fun invoke() {
        nav.popBackStack()
    }
}
