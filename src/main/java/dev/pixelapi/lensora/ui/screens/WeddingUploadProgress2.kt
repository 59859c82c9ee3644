package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

// Stores upload progress as the fraction of bytes sent; 0 while the total is unknown.
internal class WeddingUploadProgress2(private val progressState: MutableState<Float>) : Function2<Long, Long, Unit> {
    /**
     * p1 is bytes sent and p2 the total; for example 512 of 2048 gives 0.25.
     */
    override fun invoke(p1: Long, p2: Long) {
        // A zero or negative total yields 0 instead of dividing by zero.
        progressState.value = if (p2 > 0) p1.toFloat() / p2.toFloat() else 0f
    }
}
