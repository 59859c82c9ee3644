/*
 * Updates the status text from wait info, preferring its user message over the estimated wait.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.network.WaitInfo

private fun updateWaitStatus(status: MutableState<String?>, wi: WaitInfo) {
        // With a blank message and no positive estimate, the status keeps its previous value.
        if (wi.userMessage.isNotBlank()) status.value = wi.userMessage
        else if (wi.estimatedWaitS > 0) {
            status.value = "Rendering — ~${wi.estimatedWaitS}s"
        }
    }
