/*
 * Option builder calling popUpTo(0); used by navigateHome and NavigateToSigninRequiredRetry.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavOptionsBuilder

internal object PopUpToRootBuilder : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo(0)
    }
}
