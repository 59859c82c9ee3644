package dev.pixelapi.lensora.network

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide bus for OAuth return deep links.
 *
 * Replay-1 means a payload emitted before a collector subscribes still gets delivered.
 */
object OAuthDeepLinkBus {
    /**
     * DROP_OLDEST makes tryEmit always succeed; beyond replay plus 4 buffered payloads, the oldest
     * is lost.
     */
    private val _events =
        MutableSharedFlow<DeepLinkAuth>(
            replay = 1,
            extraBufferCapacity = 4,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    val events: SharedFlow<DeepLinkAuth> = _events.asSharedFlow()

    fun emit(payload: DeepLinkAuth) {
        _events.tryEmit(payload)
    }

    /**
     * Call after handling a payload so later subscribers do not replay it.
     */
    fun resetReplayCache() {
        _events.resetReplayCache()
    }
}
