/*
 * Builds a callback that rewrites the status text on each wait update, using the first case that
 * matches.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

import dev.pixelapi.lensora.network.WaitInfo

internal fun statusTextUpdater(statusText: MutableState<String>): (WaitInfo) -> Unit = { info ->
    statusText.value = when {
        // An open circuit with a message shows a warning headline above the message, with a
        // default headline when the given one is blank.
        info.circuitOpen && info.userMessage.isNotBlank() -> {
            val head = info.headline.ifBlank { "Service recovering" }
            "⚠ $head\n${info.userMessage}"
        }
        info.userMessage.isNotBlank() -> info.userMessage
        info.estimatedWaitS > 0 -> "Working on it — expected ~${info.estimatedWaitS}s"
        else -> "Processing on the server…"
    }
}
