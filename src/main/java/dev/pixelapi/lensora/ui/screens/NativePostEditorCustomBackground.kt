/*
 * Sets showCustom to true, then seeds customText with the opening words of a
 * background-replacement instruction.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorCustomBackground(
    private val showCustom: MutableState<Boolean>,
    private val customText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setShowCustom(showCustom, true)
        setCustomText(customText, "replace the background with ")
    }
}
