/*
 * Fetches the video-to-video VFX configuration for a clip length on the IO dispatcher and maps the
 * JSON reply into a PixelApi.VfxConfig. Every field is read with opt getters, so absent keys
 * produce empty collections or defaults instead of exceptions.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * v2v-config — resolutions, credit costs and engines.
 *
 * `duration` is sent as a query parameter; missing resolutions fall back to
 * a default list and missing second limits to 4–15.
 */
suspend fun PixelApi.vfxConfigRequest(durationSec: Int, apiKey: String): PixelApi.VfxConfig = withContext(Dispatchers.IO) {
    val request = okhttp3.Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/vfx/v2v-config?duration=$durationSec")
        .header("Authorization", "Bearer $apiKey")
        .get()
        .build()
    // `use` closes the response once parsing ends; a null body is parsed as an empty object, so
    // every field below takes its fallback.
    PixelApi.client.newCall(request).execute().use { response ->
        val json = JSONObject(response.body?.string() ?: "{}")
        val resolutions = mutableListOf<String>()
        json.optJSONArray("resolutions")?.let { arr ->
            for (i in 0 until arr.length()) resolutions += arr.getString(i)
        }
        val creditCost = mutableMapOf<String, Int>()
        // optInt yields 0 for a non-numeric value, e.g. {"720p": 3, "4k": "x"} becomes 720p→3 and
        // 4k→0.
        json.optJSONObject("credit_cost")?.let { obj ->
            obj.keys().forEach { k -> creditCost[k] = obj.optInt(k) }
        }
        val engines = mutableListOf<PixelApi.VfxEngine>()
        json.optJSONArray("engines")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped, so one bad entry does not stop
                // the rest from parsing.
                val e = arr.optJSONObject(i) ?: continue
                engines += PixelApi.VfxEngine(
                    id = e.optString("id"),
                    label = e.optString("label"),
                    available = e.optBoolean("available", false),
                )
            }
        }
        // An empty or missing resolutions array becomes the four default labels, and the second
        // limits default to 4 and 15.
        PixelApi.VfxConfig(
            resolutions = resolutions.ifEmpty { listOf("480p", "720p", "1080p", "4k") },
            minSeconds = json.optInt("min_seconds", 4),
            maxSeconds = json.optInt("max_seconds", 15),
            costPerRes = creditCost,
            engines = engines,
        )
    }
}
