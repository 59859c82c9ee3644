/*
 * Checks that a foreground image and a prompt are present, then runs the prepare-and-poll request
 * on the given coroutine scope. When the request succeeds, its result is copied into many Compose
 * state holders. While it runs, working is true and prepStatus carries progress text. On success
 * the editing controls are seeded with detected or default values and step moves to 2. On failure
 * only prepStatus changes, and on a 401 the session-expiry callback also runs.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import dev.pixelapi.lensora.network.PixelApi

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VfxComposeScreenPrepareAction(
    private val scope: CoroutineScope,
    private val fgUri: MutableState<Uri?>,
    private val prepStatus: MutableState<String>,
    private val prompt: MutableState<String>,
    private val working: MutableState<Boolean>,
    private val ctx: Context,
    private val onSessionExpired: () -> Unit,
    private val bgUri: MutableState<Uri?>,
    private val prepareId: MutableState<String?>,
    private val matteUrl: MutableState<String?>,
    private val bgUrl: MutableState<String?>,
    private val bgW: MutableState<Int>,
    private val bgH: MutableState<Int>,
    private val suggestedBox: MutableState<BoundingBox?>,
    private val bbox: MutableState<BoundingBox?>,
    private val angleDeg: MutableState<Float>,
    private val matteAspect: MutableState<Float>,
    private val lightAngleDeg: MutableState<Float>,
    private val shadowOpacity: MutableState<Int>,
    private val toneMatch: MutableState<Float>,
    private val autoLightAngleDeg: MutableState<Float>,
    private val autoShadowOpacity: MutableState<Int>,
    private val lightInfo: MutableState<String?>,
    private val step: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    // A failed check only sets a message, so working stays false and no request starts.
    if (fgUri.value == null) {
      prepStatus.value = "Please pick a foreground image."
      return
    }

    
    if (prompt.value.isBlank()) {
      prepStatus.value = "Prompt is required."
      return
    }

    
    // Set before launching so the UI reflects the work at once; the finally block clears it.
    working.value = true
    prepStatus.value = "Optimising images for upload…"

    
    scope.launch {
      try {
        val prep = PixelApi.vfxComposePrepareAndPoll(
          ctx = ctx,
          fgUri = fgUri.value!!,
          bgUri = bgUri.value,
          prompt = prompt.value,
          onProgress = prepStatus.prepProgress()
        )
        prepareId.value = prep.id
        matteUrl.value = prep.matteUrl
        bgUrl.value = prep.bgUrl
        bgW.value = prep.bgW
        bgH.value = prep.bgH
        suggestedBox.value = prep.suggestedBox
        // A separate copy, so the editable box and suggestedBox are distinct objects.
        bbox.value = prep.suggestedBox.copy()
        angleDeg.value = 0f
        // Width over height: 800x400 gives 2.0, and a zero height falls back to 1.
        matteAspect.value = if (prep.matteH > 0) prep.matteW.toFloat() / prep.matteH.toFloat() else 1f
        lightAngleDeg.value = prep.lightAngleDeg
        shadowOpacity.value = 120
        toneMatch.value = 0.5f
        // Remember the detected values so manual adjustments can be compared or reset
        autoLightAngleDeg.value = lightAngleDeg.value
        autoShadowOpacity.value = shadowOpacity.value
        // Confidence is scaled to a percent and truncated, so 0.876 becomes 87.
        lightInfo.value =
          "🔦 Light: ${prep.lightSource ?: "unknown"} · shadow angle ${prep.lightAngleDeg.toInt()}° · confidence ${(prep.lightConfidence * 100).toInt()}%"
        step.value = 2
        prepStatus.value = ""
      } catch (e: Throwable) {
        // Cancellation is rethrown so that cancelling the scope is not reported as a failure;
        // finally still resets working.
        if (e is CancellationException) throw e
        // Only the message text is checked for 401, and the failure message is still shown
        // afterwards.
        if (e.message?.contains("401") == true) onSessionExpired()
        prepStatus.value = "Failed: ${e.message?.take(160) ?: "unknown"}"
      } finally {
        working.value = false
      }
    }
  }
}
