/*
 * Option builder for navigate() calls; applies popUpTo(0) to the given options.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavOptionsBuilder

internal object PopUpToRoot : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo(0)
    }
}
