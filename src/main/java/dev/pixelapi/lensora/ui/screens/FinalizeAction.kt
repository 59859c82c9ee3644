/*
 * Starts the final render: it sets working and a status line, then in a coroutine sends the
 * prepare id, box, angle, shadow, light and tone values to PixelApi.vfxComposeFinalize. It stores
 * the returned URL and moves to step 3. Errors become a status message, and working is cleared
 * whatever the outcome.
 */
package dev.pixelapi.lensora.ui.screens

import kotlinx.coroutines.launch

internal class FinalizeAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val working: androidx.compose.runtime.MutableState<Boolean>,
    private val finalizeStatus: androidx.compose.runtime.MutableState<String>,
    private val ctx: android.content.Context,
    private val onSessionExpired: () -> Unit,
    private val prepareId: androidx.compose.runtime.MutableState<String?>,
    private val bbox: androidx.compose.runtime.MutableState<BoundingBox?>,
    private val angleDeg: androidx.compose.runtime.MutableState<Float>,
    private val shadowOpacity: androidx.compose.runtime.MutableState<Int>,
    private val lightAngleDeg: androidx.compose.runtime.MutableState<Float>,
    private val toneMatch: androidx.compose.runtime.MutableState<Float>,
    private val finalUrl: androidx.compose.runtime.MutableState<String?>,
    private val step: androidx.compose.runtime.MutableState<Int>
) : kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() {
    writeWorking(working, true)
    writeFinalizeStatus(finalizeStatus, "Rendering final composite…")
    scope.launch {
        try {
            // prepareId and bbox must be set before invoking; a null throws here and is shown as a
            // failure by the catch.
            val url = dev.pixelapi.lensora.network.PixelApi.vfxComposeFinalize(
                ctx, readPrepareId(prepareId)!!, readBbox(bbox)!!, readAngleDeg(angleDeg), readShadowOpacity(shadowOpacity),
                readLightAngleDeg(lightAngleDeg), readToneMatch(toneMatch)
            )
            writeFinalUrl(finalUrl, url)
            writeStep(step, 3)
            writeFinalizeStatus(finalizeStatus, "")
        } catch (t: Throwable) {
            // Rethrowing cancellation lets the coroutine stop with its scope rather than report a
            // failure.
            if (t is kotlinx.coroutines.CancellationException) throw t
            // Any error whose message contains 401 calls onSessionExpired before the failure
            // status is written.
            if (t.message?.contains("401") == true) onSessionExpired()
            writeFinalizeStatus(finalizeStatus, "Failed: ${t.message?.take(160) ?: "unknown"}")
        } finally {
            writeWorking(working, false)
        }
    }
  }
}
