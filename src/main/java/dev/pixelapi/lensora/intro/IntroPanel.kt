package dev.pixelapi.lensora.intro

/** A single panel inside a [ToolIntroDef] carousel. */
data class IntroPanel(
    val emoji: String,
    val heading: String,
    val body: String,
)
