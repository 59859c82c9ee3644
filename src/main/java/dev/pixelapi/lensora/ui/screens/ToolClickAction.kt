/*
 * Zero-argument click callback that reports the bound tool's id to onTool when invoked.
 */
package dev.pixelapi.lensora.ui.screens

import dev.pixelapi.lensora.tools.Tool

internal class ToolClickAction(
    private val onTool: Function1<String, Unit>,
    private val tool: Tool
) : Function0<Unit> {
    override fun invoke() {
        onTool.invoke(tool.id)
    }
}
