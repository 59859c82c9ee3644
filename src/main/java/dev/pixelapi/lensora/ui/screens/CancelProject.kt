package dev.pixelapi.lensora.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.network.PixelApi
import kotlinx.coroutines.CancellationException

/**
 * Replaces the shown project with the server's cancelled copy; any failure, including a missing
 * API key, only sets the error message. Cancellation of the caller is passed on.
 */
internal suspend fun cancelProject(
    project: PixelApi.WeddingProject,
    context: Context,
    projectState: MutableState<PixelApi.WeddingProject?>,
    errorState: MutableState<String?>,
) {
    try {
        val updated = PixelApi.cancelWeddingProject(apiKey = context.apiKeyOrThrow(), projectId = project.projectId)
        projectState.value = updated
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        errorState.value = e.message
    }
}
