/*
 * Returns the flow to step 1 by clearing the prepare id, matte, background URL, box, final URL,
 * both picked images and the prompt, and by setting the angle back to 0.
 */
package dev.pixelapi.lensora.ui.screens

internal class ResetAction(
    private val step: androidx.compose.runtime.MutableState<Int>,
    private val prepareId: androidx.compose.runtime.MutableState<String?>,
    private val matteUrl: androidx.compose.runtime.MutableState<String?>,
    private val bgUrl: androidx.compose.runtime.MutableState<String?>,
    private val bbox: androidx.compose.runtime.MutableState<BoundingBox?>,
    private val angleDeg: androidx.compose.runtime.MutableState<Float>,
    private val finalUrl: androidx.compose.runtime.MutableState<String?>,
    private val fgUri: androidx.compose.runtime.MutableState<android.net.Uri?>,
    private val bgUri: androidx.compose.runtime.MutableState<android.net.Uri?>,
    private val prompt: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
  override fun invoke() {
    // Shadow opacity, light angle and tone match are not among these fields, so a reset leaves
    // their last values in place.
    writeStep(step, 1); writePrepareId(prepareId, null); writeMatteUrl(matteUrl, null)
    writeBgUrl(bgUrl, null); writeBbox(bbox, null); writeAngleDeg(angleDeg, 0f)
    writeFinalUrl(finalUrl, null); writeFgUri(fgUri, null); writeBgUri(bgUri, null); writePrompt(prompt, "")
  }
}
