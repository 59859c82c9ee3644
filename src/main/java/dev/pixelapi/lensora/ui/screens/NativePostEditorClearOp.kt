/*
 * Resets the shared pending-operation state to null when invoked as a no-argument callback.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class NativePostEditorClearOp(
    private val pendingOp: MutableState<Pair<String, String>?>,
) : Function0<Unit> {
    override fun invoke() { pendingOp.value = null }
}
