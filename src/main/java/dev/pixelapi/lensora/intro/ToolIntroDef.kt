package dev.pixelapi.lensora.intro

/**
 * First-run intro that explains a tool: its title, tagline and a
 * carousel of [IntroPanel]s.
 *
 * `tutorialYouTubeId` is optional and may be null.
 */
data class ToolIntroDef(
    val toolId: String,
    val emoji: String,
    val title: String,
    val tagline: String,
    val panels: List<IntroPanel>,
    val tutorialYouTubeId: String? = null,
)
