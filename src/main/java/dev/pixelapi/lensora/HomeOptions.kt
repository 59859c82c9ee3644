/*
 * Pops the back stack up to and including signin_required before navigating.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavOptionsBuilder

object HomeOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptionsBuilder: NavOptionsBuilder) {
        navOptionsBuilder.popUpTo("signin_required", PopUpToInclusive)
    }
}
