/*
 * Approves the job whose id is in currentJobId through PixelApi.vfxApprove, using the stored API
 * key. If that succeeds, it hands every screen state holder it was given to runJob, with null as
 * the final argument, so the job runs again against the same shared state. If approval fails, it
 * shows a short toast and changes no state. Without a current job id it returns before any request
 * is sent.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.tools.Tool

import kotlinx.coroutines.CoroutineScope

/** Approve the pending VFX job, then run the job again; toast if approval fails. */
internal suspend fun approveVfxJob(
    ctx: Context,
    currentJobId: MutableState<String?>,
    scope: CoroutineScope,
    stage: MutableState<Stage>,
    statusText: MutableState<String>,
    onSignInRequired: () -> Unit,
    tool: Tool,
    onSessionExpired: () -> Unit,
    invitationItems: MutableState<List<Pair<String, String>>?>,
    invitationBatchId: MutableState<String?>,
    resultMimeExt: MutableState<String>,
    resultUrl: MutableState<String?>,
    resultBitmap: MutableState<Bitmap?>,
    errorText: MutableState<String?>,
    resultText: MutableState<String?>,
    resultAudio: MutableState<ByteArray?>,
    resultModel: MutableState<ByteArray?>,
    resultVideoUrl: MutableState<String?>,
    resultStatus: MutableState<String?>,
    account: MutableState<PixelApi.Account?>,
    extraValues: SnapshotStateMap<String, String?>,
    extraImages: SnapshotStateMap<String, ByteArray?>,
    extraMultiImages: SnapshotStateMap<String, List<ByteArray>?>,
    extraMedia: SnapshotStateMap<String, PixelApi.ContentUriUpload?>,
    inputVideoUri: MutableState<Uri?>,
    prompt: MutableState<String>,
) {
    val key = UserStore.apiKey(ctx)
    // A null job id ends the call silently, with no request, no toast and no rerun.
    val id = currentJobId.value ?: return
    val ok = PixelApi.vfxApprove(key, id)
    if (ok) {
        // runJob takes these arguments in its own order: scope, stage and statusText come before
        // ctx.
        runJob(scope, stage, statusText, ctx, onSignInRequired, tool, onSessionExpired, currentJobId,
            invitationItems, invitationBatchId, resultMimeExt, resultUrl, resultBitmap, errorText,
            resultText, resultAudio, resultModel, resultVideoUrl, resultStatus, account,
            extraValues, extraImages, extraMultiImages, extraMedia, inputVideoUri, prompt, null)
    } else {
        // This branch leaves currentJobId set, so approval can be tried again for the same job.
        Toast.makeText(ctx, "Failed to approve. Try again.", Toast.LENGTH_SHORT).show()
    }
}
