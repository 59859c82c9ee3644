package dev.pixelapi.lensora.network

import android.graphics.Bitmap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * One-shot hand-off of an image into a tool's edit flow, consumed by the
 * tool screen whose toolId matches.
 */
object EditHandoffBus {
    data class Handoff(
        val toolId: String,
        // URL fetched by the consumer screen; null = bitmap-only edit.
        val imageUrl: String?,
        val bitmap: Bitmap? = null,
    )

    /**
     * replay = 1 lets a screen that subscribes after emit still see the last handoff; drops
     * oldest, so emit never fails.
     */
    private val _events = MutableSharedFlow<Handoff>(
        replay = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Last handoff, kept until [take] claims it; [take] also clears the
     *  replay cache so it is not delivered again. */
    @Volatile
    private var pending: Handoff? = null

    val events: SharedFlow<Handoff> = _events.asSharedFlow()

    fun emit(toolId: String, imageUrl: String?, bitmap: Bitmap? = null) {
        pending = Handoff(toolId, imageUrl, bitmap)
        // The replay cache keeps the Bitmap reachable until take clears it.
        _events.tryEmit(pending!!)
    }

    // Synchronized so the toolId check and the clearing happen as one step.
    @Synchronized
    fun take(toolId: String): Handoff? = pending?.takeIf { it.toolId == toolId }?.also {
        // A mismatched toolId returns null and leaves the handoff for its own screen.
        pending = null
        _events.resetReplayCache()
    }
}
