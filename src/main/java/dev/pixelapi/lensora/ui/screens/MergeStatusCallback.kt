/*
 * Adapts a String callback so that each status it receives replaces the shared Compose state
 * value.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class MergeStatusCallback(private val mergeStatus: MutableState<String>) : (String) -> Unit {
    override fun invoke(status: String) { mergeStatus.value = status }
}
