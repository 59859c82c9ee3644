/*
 * Passes each received string unchanged to setBusyText with the held state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorBusyText(
    private val busyText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { setBusyText(busyText, it) }
}
