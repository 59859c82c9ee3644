/*
 * Queues an "Add smile" edit by handing setPendingOp a label paired with a smile instruction
 * followed directly by instrKeepIdentity.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorAddSmile(
    private val instrKeepIdentity: String,
    private val pendingOp: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        setPendingOp(pendingOp, "Add smile" to (
            "give this person a warm, natural closed-lip smile." + instrKeepIdentity))
    }
}
