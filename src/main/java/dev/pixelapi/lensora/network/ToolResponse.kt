package dev.pixelapi.lensora.network

/** Response from a tool job. */
data class ToolResponse(
    val generationId: String,
    val outputUrl: String,
    val status: String,
    val invitationItems: List<Pair<String, String>> = emptyList(),
    val invitationBatchId: String? = null,
)
