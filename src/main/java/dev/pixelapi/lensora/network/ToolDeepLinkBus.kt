/*
 * Shares tool slug strings with any collectors through one process-wide flow.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ToolDeepLinkBus {
    /**
     * The newest slug is replayed to late collectors, and with overflow dropping the oldest,
     * tryEmit never fails.
     */
    private val _events = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun emit(slug: String) {
        _events.tryEmit(slug)
    }

    /** Drop the replay cache. */
    fun resetReplayCache() {
        _events.resetReplayCache()
    }
}
