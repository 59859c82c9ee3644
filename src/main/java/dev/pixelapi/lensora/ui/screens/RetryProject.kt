package dev.pixelapi.lensora.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.network.PixelApi
import kotlinx.coroutines.CancellationException

/**
 * Replaces the shown project with the server's retried copy; any failure, including a missing API
 * key, only sets the error message. Cancellation of the caller is passed on.
 */
internal suspend fun retryProject(
    project: PixelApi.WeddingProject,
    context: Context,
    projectState: MutableState<PixelApi.WeddingProject?>,
    errorState: MutableState<String?>,
) {
    try {
        projectState.value = PixelApi.retryWeddingProject(apiKey = context.apiKeyOrThrow(), projectId = project.projectId)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        errorState.value = e.message
    }
}
