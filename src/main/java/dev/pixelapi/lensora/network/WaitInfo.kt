/*
 * Builds WaitInfo values from JSON through the companion's fromJson, which maps snake_case keys to
 * the matching properties.
 */
package dev.pixelapi.lensora.network

import org.json.JSONObject

/**
 * Server wait state, parsed from a JSON object. Missing fields fall back to
 * defaults.
 */
data class WaitInfo(
    val statusPhase: String,
    val headline: String,
    val userMessage: String,
    val circuitOpen: Boolean,
    val retryAfterS: Int,
    val estimatedWaitS: Int,
    val queuePosition: Int,
    val currentLoad: String,
) {
    companion object {
        /**
         * A null object yields null rather than a default WaitInfo, so callers must handle the
         * absent case themselves.
         */
        fun fromJson(j: JSONObject?): WaitInfo? {
            if (j == null) return null
            // Each opt call returns its fallback when the key is absent; for example
            // {"queue_position": 3} gives queuePosition 3, statusPhase "queued", currentLoad
            // "normal" and zeros elsewhere.
            return WaitInfo(
                statusPhase = j.optString("status_phase", "queued"),
                headline = j.optString("headline", ""),
                userMessage = j.optString("user_message", ""),
                circuitOpen = j.optBoolean("circuit_open", false),
                retryAfterS = j.optInt("retry_after_s", 0),
                estimatedWaitS = j.optInt("estimated_wait_s", 0),
                queuePosition = j.optInt("queue_position", 0),
                currentLoad = j.optString("current_load", "normal"),
            )
        }
    }
}
