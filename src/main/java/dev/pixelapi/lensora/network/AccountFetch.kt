/*
 * Fetches the account for an API key with an authenticated GET to /v1/account on the IO dispatcher
 * and maps the JSON reply into PixelApi.Account. Any non-success status or thrown error gives null
 * rather than an exception.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun accountRequest(apiKey: String): PixelApi.Account? = withContext(Dispatchers.IO) {
    // JSON null and the literal string "null" both read as empty.
    fun JSONObject.optStr(key: String): String =
        if (isNull(key)) "" else optString(key, "").let { if (it == "null") "" else it }
    try {
        val resp = PixelApi.client.newCall(
            Request.Builder().url("${BuildIns.BASE_URL}/v1/account")
                .header("Authorization", "Bearer $apiKey").get().build()
        ).execute()
        // On failure the response is closed here, while on success string() consumes the body. A
        // missing body becomes an empty string, which JSONObject rejects, so the catch returns
        // null.
        if (!resp.isSuccessful) { resp.close(); null } else JSONObject(resp.body?.string() ?: "").let {
            // Absent keys take defaults: plan becomes "free", numbers zero and flags false.
            PixelApi.Account(
                email = it.optStr("email"),
                plan = it.optString("plan", "free"),
                credits = it.optDouble("credits_remaining", 0.0),
                name = it.optStr("name"),
                inTrial = it.optBoolean("in_trial", false),
                trialCreditsLeft = it.optDouble("trial_credits_left", 0.0),
                trialSecondsLeft = it.optLong("trial_seconds_left", 0L),
                subscriptionStatus = it.optStr("subscription_status"),
                planExpiresAtIso = it.optStr("plan_expires_at"),
            )
        }
    } catch (_: Throwable) { null }
}
