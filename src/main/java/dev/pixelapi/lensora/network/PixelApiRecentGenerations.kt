/*
 * Loads the account usage feed on the IO dispatcher and turns each "usage" entry into a RecentGen.
 * It returns an empty list for a non-success status, a missing array or any exception, so callers
 * never see errors from it.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// Lists recent generations from the account usage feed; any failure yields an empty list.
suspend fun PixelApi.recentGenerationsRequest(
    limit: Int,
    apiKey: String
): List<PixelApi.RecentGen> = withContext(Dispatchers.IO) {
    // runCatching covers both the network call and JSON parsing, and getOrDefault below turns any
    // exception into an empty list.
    runCatching {
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/account/usage?limit=$limit")
            .header("Authorization", "Bearer $apiKey")
            .get().build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@withContext emptyList()
            // A null body becomes "", which JSONObject rejects; runCatching then yields an empty
            // list.
            val arr = JSONObject(r.body?.string() ?: "").optJSONArray("usage")
                ?: return@withContext emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    // getJSONObject throws if an element is not an object, and that discards the
                    // whole list rather than skipping the entry.
                    val o = arr.getJSONObject(i)
                    // JSON null, blank text and the literal string "null" all map to null; for
                    // example "prompt": "  " gives null.
                    fun jsStr(key: String): String? = if (o.isNull(key)) null
                        else o.optString(key).takeUnless { it.isBlank() || it == "null" }
                    add(
                        PixelApi.RecentGen(
                            generationId = o.optString("generation_id"),
                            type = o.optString("type"),
                            model = o.optString("model"),
                            prompt = jsStr("prompt"),
                            outputUrl = jsStr("output_url"),
                            createdAtIso = o.optString("created_at"),
                            expired = o.optBoolean("expired", false)
                        )
                    )
                }
            }
        }
    }.getOrDefault(emptyList())
}
