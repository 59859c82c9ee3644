package dev.pixelapi.lensora

import androidx.compose.runtime.MutableState

/** Marks the tool screen as signed in. */
internal class MarkToolSignedIn(private val toolSignedIn: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Sets a Compose state, so any composition reading it recomposes.
        toolSignedIn.value = true
    }
}
