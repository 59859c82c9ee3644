package dev.pixelapi.lensora

import androidx.navigation.NavOptionsBuilder

internal object PopUpToRootOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        // Uses the same root-clearing rule as PopUpToRoot, popping up to destination id 0.
        options.popUpTo(0)
    }
}
