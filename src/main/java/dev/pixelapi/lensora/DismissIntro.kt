/*
 * Clears the shared intro flag so the intro sheet stops showing.
 */
package dev.pixelapi.lensora

import androidx.compose.runtime.MutableState

/** Hides the intro sheet. */
internal class DismissIntro(private val showIntro: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showIntro.value = false
    }
}
