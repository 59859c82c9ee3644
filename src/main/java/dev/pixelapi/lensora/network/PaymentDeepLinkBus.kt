package dev.pixelapi.lensora.network

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide bus for payment return deep-link status values.
 *
 * Replay-1 means a status emitted before a collector subscribes still gets delivered.
 */
object PaymentDeepLinkBus {
    /**
     * DROP_OLDEST makes tryEmit always succeed; beyond replay plus 4 buffered statuses, the oldest
     * is lost.
     */
    private val _events =
        MutableSharedFlow<String>(
            replay = 1,
            extraBufferCapacity = 4,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun emit(status: String) {
        _events.tryEmit(status)
    }

    /**
     * Call after handling a status so later subscribers do not replay it.
     */
    fun resetReplayCache() {
        _events.resetReplayCache()
    }
}
