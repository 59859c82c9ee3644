/*
 * Queues a "Recolour dress" edit through setPendingOp, pairing that label with a prompt to change
 * clothing colour while keeping everything else unchanged.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorRecolourDress(
    private val pendingOp: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        setPendingOp(
            pendingOp,
            "Recolour dress" to (
                "change the clothing colour while keeping the outfit style, identity, face and background unchanged. photorealistic."
                ),
        )
    }
}
