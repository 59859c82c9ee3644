package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

import dev.pixelapi.lensora.network.WaitInfo

internal fun statusTextUpdater(statusText: MutableState<String>): (WaitInfo) -> Unit = { wi ->
    statusText.value = when {
        // An open circuit with a message shows a warning headline, defaulting to "Service
        // recovering" when blank.
        wi.circuitOpen && wi.userMessage.isNotBlank() -> {
            val head = wi.headline.ifBlank { "Service recovering" }
            "⚠ $head\n${wi.userMessage}"
        }
        wi.userMessage.isNotBlank() -> wi.userMessage
        // A positive estimate shows, e.g., "expected ~12s"; zero falls through to the generic
        // text.
        wi.estimatedWaitS > 0 -> "Working on it — expected ~${wi.estimatedWaitS}s"
        else -> "Processing on the server…"
    }
}
