/*
 * Checks a generation once and maps its state to a ToolResponse, to null, or to a thrown
 * TerminalJobFailure. A plain path is fetched with a GET and its status decides the outcome. A
 * batch path decodes a manifest and checks each listed invitation video in turn through
 * PixelApi.checkGeneration, succeeding only when every one returns a result.
 */
package dev.pixelapi.lensora.network

import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

internal suspend fun checkGenerationRequest(apiKey: String, pollPath: String): ToolResponse? = withContext(Dispatchers.IO) {
    require(apiKey.isNotBlank()) { "API key required" }
    // Batch poll paths carry a base64-encoded JSON manifest after the prefix.
    if (pollPath.startsWith("invitation-batch:")) {
        // substringAfter(':') splits at the prefix's colon, and invalid base64 throws.
        val obj = JSONObject(String(Base64.decode(pollPath.substringAfter(':'), Base64.NO_WRAP)))
        val arr = obj.getJSONArray("generations")
        val results = mutableListOf<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            val generationId = item.getString("generation_id")
            // The wait comes before each item, so a four-invitation batch spends at least 12
            // seconds per call.
            delay(3_000)
            // One null result abandons the whole batch and discards results already gathered.
            val done = PixelApi.checkGeneration(apiKey, "/v1/invitation-video/$generationId") ?: return@withContext null
            results.add(item.getString("recipient_name") to done.outputUrl)
        }
        // An empty generations array fails here with IllegalArgumentException.
        require(results.isNotEmpty()) { "No invitations returned." }
        // batch_id fills both id fields, and the single output URL is the first recipient's.
        return@withContext ToolResponse(obj.getString("batch_id"), results.first().second, "completed", results, obj.getString("batch_id"))
    }
    // For "/v1/invitation-video/abc" the id is "abc".
    val generationId = pollPath.substringAfterLast('/')
    val request = Request.Builder().url("${BuildIns.BASE_URL}$pollPath").header("Authorization", "Bearer $apiKey").get().build()
    val response = PixelApi.client.newCall(request).execute()
    val text = response.body?.string().orEmpty()
    if (!response.isSuccessful) return@withContext null
    // An unparsable body is reported as null, like a non-success status.
    val json = try { JSONObject(text) } catch (_: Throwable) { return@withContext null }
    // "done" is treated as a synonym of "completed".
    when (json.optString("status").let { if (it == "done") "completed" else it }) {
        "completed" -> {
            // optString returns the text "null" for a JSON null, so that value is excluded too.
            val standardOutput = json.optString("output_url").takeIf { it.isNotEmpty() && it != "null" }.orEmpty()
            if (standardOutput.isNotEmpty()) return@withContext ToolResponse(generationId, standardOutput, "completed")
            val image = json.optString("result_image_b64").takeIf { it.isNotEmpty() && it != "null" }.orEmpty()
            if (image.isNotEmpty()) return@withContext ToolResponse(generationId, "data:image/png;base64,$image", "completed")
            // A completed job with neither output yields null.
            null
        }
        "failed", "canceled", "cancelled", "blocked", "skipped_discretionary", "error" -> throw PixelApi.TerminalJobFailure(
            json.optString("friendly_message").takeIf { it.isNotBlank() } ?: if (json.optString("status") == "skipped_discretionary") {
                "This request was skipped to keep capacity available for active users. No credits were charged. Please try again later."
            } else {
                "This job could not be completed."
            },
        )
        else -> null
    }
}
