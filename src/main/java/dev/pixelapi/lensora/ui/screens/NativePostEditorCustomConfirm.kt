package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class NativePostEditorCustomConfirm(
    private val customTextDelegate: MutableState<String>,
    private val showCustomDelegate: MutableState<Boolean>,
    private val pendingOpDelegate: MutableState<Pair<String, String>?>,
) : Function0<Unit> {
    override fun invoke() {
        // The text is read before it is reset below; only surrounding whitespace is removed, so an
        // empty instruction can still be queued.
        val instr = customTextDelegate.value.trim()
        showCustomDelegate.value = false
        customTextDelegate.value = ""
        // The custom edit is queued for confirmation rather than run at once.
        pendingOpDelegate.value = "Custom edit" to instr
    }
}
