/*
 * Binds one Tool to an id-based callback, so a click forwards tool.id to onTool.
 */
package dev.pixelapi.lensora.ui.screens

import dev.pixelapi.lensora.tools.Tool

internal class ToolItemClickAction(
    private val onTool: Function1<String, Unit>,
    private val tool: Tool
) : Function0<Unit> {
    override fun invoke() {
        onTool.invoke(tool.id)
    }
}
