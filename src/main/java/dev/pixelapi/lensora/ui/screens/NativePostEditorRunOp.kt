/*
 * Runs an edit when invoked. It clears the pending pair, then passes its instruction and all
 * shared editor state to runGpuEdit. The instruction is fixed at construction, so each instance
 * always runs that one instruction.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class NativePostEditorRunOp(
    private val instr: String,
    private val pendingOp: MutableState<Pair<String, String>?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val currentUrl: MutableState<String>,
    private val onSessionExpired: () -> Unit,
    private val onApplied: (Bitmap, String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val busyText: MutableState<String>,
    private val currentBitmap: MutableState<Bitmap?>,
    private val brightness: MutableState<Float>,
    private val contrast: MutableState<Float>,
    private val saturation: MutableState<Float>,
    private val warmth: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        // Cleared before runGpuEdit is called, so the pending pair is already null even if that
        // call throws.
        pendingOp.value = null
        runGpuEdit(
            context = context,
            scope = scope,
            currentUrl = currentUrl,
            onSessionExpired = onSessionExpired,
            onApplied = onApplied,
            busy = busy,
            busyText = busyText,
            currentBitmap = currentBitmap,
            brightness = brightness,
            contrast = contrast,
            saturation = saturation,
            warmth = warmth,
            instr = instr,
        )
    }
}
