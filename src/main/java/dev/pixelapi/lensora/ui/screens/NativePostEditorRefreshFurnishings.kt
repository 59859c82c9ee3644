/*
 * Queues a "Refresh furnishings" edit through setPendingOp, pairing the label with a prompt for a
 * modern restyle that keeps layout, walls, windows and lighting direction.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorRefreshFurnishings(
    private val pendingOp: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        setPendingOp(
            pendingOp,
            "Refresh furnishings" to (
                "update the furniture and decor to a cleaner, modern style while keeping the room layout, walls, windows and lighting direction unchanged. photorealistic interior photo."
                ),
        )
    }
}
