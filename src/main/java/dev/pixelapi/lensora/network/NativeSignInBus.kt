/*
 * Holds two process-wide flows, one for sign-in results and one for requests to open the sign-in
 * UI, each replaying its latest value to new collectors. Emitters call tryEmit and never suspend,
 * and callers can clear either replay cache so a handled value is not delivered again.
 */
package dev.pixelapi.lensora.network

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide bus for native sign-in outcomes ([SignInResult]) and requests to open
 * the sign-in UI.
 */
object NativeSignInBus {
    private val _events = MutableSharedFlow<SignInResult>(
        replay = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<SignInResult> = _events.asSharedFlow()

    /** Signals that the sign-in UI should be opened. */
    private val _open = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val openRequests: SharedFlow<Unit> = _open.asSharedFlow()

    val inFlight = AtomicBoolean(false)

    fun emit(result: SignInResult) {
        // With DROP_OLDEST overflow, tryEmit always succeeds, so the ignored return value loses
        // nothing.
        _events.tryEmit(result)
    }

    fun requestOpen() {
        _open.tryEmit(Unit)
    }

    /**
     * Only later subscribers are affected; current collectors still get buffered values.
     */
    fun resetReplayCache() {
        _events.resetReplayCache()
    }

    fun resetOpenReplayCache() {
        _open.resetReplayCache()
    }
}
