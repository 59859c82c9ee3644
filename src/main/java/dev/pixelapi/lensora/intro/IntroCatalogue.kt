package dev.pixelapi.lensora.intro

import dev.pixelapi.lensora.tools.allTools

/**
 * A tool's first-run intro, made from its own definition: its title and tagline, and one panel per
 * input it asks for (a tool without inputs gets one panel with its tagline). Null for an unknown id.
 */
fun introFor(toolId: String): ToolIntroDef? {
    val tool = allTools().firstOrNull { it.id == toolId } ?: return null
    val panels = tool.extraFields.map { IntroPanel("✨", it.label, "") }
    return ToolIntroDef(tool.id, "✨", tool.title, tool.tagline,
        panels.ifEmpty { listOf(IntroPanel("✨", tool.title, tool.tagline)) })
}

/** The tool's tutorial video, or the channel while it has none (the CTA then reads "Subscribe…"). */
fun youTubeUrlForTool(def: ToolIntroDef): String =
    def.tutorialYouTubeId?.let { "https://www.youtube.com/watch?v=$it" } ?: "https://www.youtube.com/@Quillbyte"
