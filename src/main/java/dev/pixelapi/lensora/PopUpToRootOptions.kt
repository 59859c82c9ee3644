package dev.pixelapi.lensora

import androidx.navigation.NavOptionsBuilder

/** Clears the whole back stack before navigating. */
object PopUpToRootOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptionsBuilder: NavOptionsBuilder) {
        // Destination id 0 matches no destination, so every entry is popped.
        navOptionsBuilder.popUpTo(0)
    }
}
