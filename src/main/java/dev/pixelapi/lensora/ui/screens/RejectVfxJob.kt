package dev.pixelapi.lensora.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore

/** Reject the pending VFX job and go back to the READY stage. */
internal suspend fun rejectVfxJob(
    ctx: Context,
    currentJobId: MutableState<String?>,
    stage: MutableState<Stage>,
) {
    val key = UserStore.apiKey(ctx)
    // Without a job id this returns early and the stage stays as it is.
    val id = currentJobId.value ?: return
    // The reject result is ignored, so the screen goes back to READY even if the call fails.
    PixelApi.vfxReject(key, id)
    stage.value = Stage.READY
}
