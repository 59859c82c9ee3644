package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

/** Dismisses the editor unless an edit is still in progress. */
class NativePostEditorDismiss(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A tap while busy is dropped rather than queued, so no dismiss fires once the edit
        // finishes.
        if (!isEditorBusy(busy)) onDismiss()
    }
}
