/*
 * Queues a "Brighter light" edit when invoked, passing setPendingOp a fixed label and a prompt
 * that asks for brighter lighting with the room unchanged.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorBrighterLight(
    private val pendingOp: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        setPendingOp(
            pendingOp,
            "Brighter light" to (
                "make the lighting brighter and more natural, like daylight, while keeping the room contents and layout exactly the same. photorealistic."
                ),
        )
    }
}
