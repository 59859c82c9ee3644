/*
 * Each subclass describes one kind of tool parameter (free text, bounded integer, stepped float
 * range, option list, or image and video inputs), and all of them share a name and label. The
 * companion functions build the two media variants under shorter names and return them typed as
 * the base ToolField.
 */
package dev.pixelapi.lensora.tools

/**
 * Describes one parameter field that a tool exposes.
 */
sealed class ToolField {
    /**
     * Video and Image pass their key argument in as this name.
     */
    abstract val name: String
    abstract val label: String

    data class Text(
        override val name: String,
        override val label: String,
        val placeholder: String = "",
        val default: String = "",
    ) : ToolField()

    data class Number(
        override val name: String,
        override val label: String,
        val min: Int,
        val max: Int,
        val default: Int,
    ) : ToolField()

    /**
     * The default format "%.2f" yields two decimals, so 0.5 would render as 0.50.
     */
    data class Range(
        override val name: String,
        override val label: String,
        val min: Float,
        val max: Float,
        val step: Float,
        val default: Float,
        val format: String = "%.2f",
    ) : ToolField()

    /**
     * visibleWhen defaults to null, so a Select carries no visibility pair unless one is given.
     */
    data class Select(
        override val name: String,
        override val label: String,
        val options: List<Pair<String, String>>,
        val default: String,
        val visibleWhen: Pair<String, String>? = null,
    ) : ToolField()

    data class ImageInput(
        override val name: String,
        override val label: String,
    ) : ToolField()

    /**
     * By default between 1 and 10 items.
     */
    data class MultiImage(
        override val name: String,
        override val label: String,
        val minItems: Int = 1,
        val maxItems: Int = 10,
    ) : ToolField()

    data class VideoInput(
        override val name: String,
        override val label: String,
        val mime: String = "video/*",
        val optional: Boolean = false,
    ) : ToolField()

    // The names the tool definitions (ToolDefs.kt) are written with.
    companion object {
        /**
         * Arguments are passed by position, so key becomes name and mimeType becomes mime. The
         * order must stay in step with VideoInput's constructor.
         */
        fun Video(key: String, label: String, mimeType: String = "video/*", optional: Boolean = false): ToolField =
            VideoInput(key, label, mimeType, optional)
        fun Image(key: String, label: String): ToolField = ImageInput(key, label)
    }
}
