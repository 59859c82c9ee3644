/*
 * Confirms the custom-instruction dialog by hiding it and queuing the trimmed text as a pending
 * operation.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class NativePostEditorCustomConfirm(
    private val customText: MutableState<String>,
    private val showCustom: MutableState<Boolean>,
    private val pendingOp: MutableState<Pair<String, String>?>,
) : Function0<Unit> {
    override fun invoke() {
        // Read before customText is reset below, so the queued instruction keeps what was typed;
        // for example "  warmer " becomes "warmer".
        val instr = customText.value.trim()
        showCustom.value = false
        customText.value = ""
        pendingOp.value = "Custom edit" to instr
    }
}
