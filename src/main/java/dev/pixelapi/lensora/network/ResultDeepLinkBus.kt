/*
 * Holds a process-wide stream of work UUID strings for any number of collectors.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ResultDeepLinkBus {
    /**
     * A replay of one hands late collectors the last id, and DROP_OLDEST makes tryEmit always
     * succeed without suspending.
     */
    private val _events = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun emit(workUuid: String) {
        _events.tryEmit(workUuid)
    }

    /** Drop the replay cache. */
    fun resetReplayCache() {
        // Otherwise each new collector receives the last id again.
        _events.resetReplayCache()
    }
}
