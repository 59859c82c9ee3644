/*
 * Builds a JSON object holding the tool id, generation id and poll path, and stores its string
 * form through the user store as the pending job record.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context

import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.tools.Tool

import org.json.JSONObject

/**
 * Remember an in-flight job; failures while saving are ignored.
 */
internal suspend fun savePendingJobRecord(ctx: Context, tool: Tool, genId: String, pollPath: String) {
    runCatching {
        UserStore.savePendingJob(ctx, JSONObject().apply {
            put("toolId", tool.id); put("genId", genId); put("pollPath", pollPath)
        }.toString())
    }
}
