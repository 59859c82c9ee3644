package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

// Stores upload progress as the fraction of bytes sent; 0 while the total is unknown.
internal class WeddingUploadProgress(private val progressState: MutableState<Float>) : Function2<Long, Long, Unit> {
    /**
     * sent is bytes sent and total the byte count; for example 512 of 2048 gives 0.25.
     */
    override fun invoke(sent: Long, total: Long) {
        // A zero or negative total yields 0 instead of dividing by zero.
        progressState.value = if (total > 0) sent.toFloat() / total.toFloat() else 0f
    }
}
