/*
 * Fetches up to 100 failed-status assets of one wedding project on the IO dispatcher and maps each
 * JSON entry through PixelApi.weddingAssetFromJson; a non-success reply is thrown as
 * PixelApi.weddingError instead.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun failedWeddingAssetsRequest(projectId: String, apiKey: String): List<PixelApi.WeddingAsset> =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/wedding-projects/" + projectId + "/assets?status=failed&limit=100")
            .header("Authorization", authorizationHeaderValue(apiKey)).get().build()
        PixelApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw PixelApi.weddingError(resp.code, text)
            // A missing or non-array "assets" key yields an empty list rather than an error.
            val assets = JSONObject(text).optJSONArray("assets") ?: JSONArray()
            List(assets.length()) { i ->
                PixelApi.weddingAssetFromJson(assets.getJSONObject(i))
            }
        }
    }
