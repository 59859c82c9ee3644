/*
 * A reusable click handler that, when invoked, stores its fixed resolution into the shared state
 * and replaces any earlier choice.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectResolutionAction(
    private val resolution: String,
    private val resolutionState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        resolutionState.value = resolution
    }
}
