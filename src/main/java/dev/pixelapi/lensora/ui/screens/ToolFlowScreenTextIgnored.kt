/*
 * A string callback that discards its argument and does nothing.
 */
package dev.pixelapi.lensora.ui.screens

object ToolFlowScreenTextIgnored : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
