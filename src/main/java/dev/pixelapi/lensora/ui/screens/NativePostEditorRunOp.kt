package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback for confirming a pending edit: it carries every piece of editor state the GPU edit
 * reads or writes, so it can run outside the composable.
 */
internal class NativePostEditorRunOp(
    private val instr: String,
    private val pendingOpDelegate: MutableState<Pair<String, String>?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val currentUrlDelegate: MutableState<String>,
    private val onSessionExpired: () -> Unit,
    private val onApplied: (Bitmap, String) -> Unit,
    private val busyDelegate: MutableState<Boolean>,
    private val busyTextDelegate: MutableState<String>,
    private val currentBitmapDelegate: MutableState<Bitmap?>,
    private val brightnessDelegate: MutableState<Float>,
    private val contrastDelegate: MutableState<Float>,
    private val saturationDelegate: MutableState<Float>,
    private val warmthDelegate: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        // The pending op is cleared first, so the confirmation is dismissed before the edit
        // starts, and the edit cannot be confirmed twice.
        pendingOpDelegate.value = null
        // The instruction captured at construction is what runs, not whatever the pending pair
        // holds now.
        runGpuEdit(
            context = context,
            scope = scope,
            currentUrlDelegate = currentUrlDelegate,
            onSessionExpired = onSessionExpired,
            onApplied = onApplied,
            busyDelegate = busyDelegate,
            busyTextDelegate = busyTextDelegate,
            currentBitmapDelegate = currentBitmapDelegate,
            brightnessDelegate = brightnessDelegate,
            contrastDelegate = contrastDelegate,
            saturationDelegate = saturationDelegate,
            warmthDelegate = warmthDelegate,
            instr = instr,
        )
    }
}
