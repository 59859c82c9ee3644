/*
 * Fetches one wedding project by id and parses the JSON reply into a WeddingProject.
 */
package dev.pixelapi.lensora.network

import okhttp3.Request
import org.json.JSONObject

internal suspend fun weddingProjectRequest(projectId: String, apiKey: String): PixelApi.WeddingProject {
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/wedding-projects/$projectId")
            .header("Authorization", authorizationHeaderValue(apiKey))
            .get()
            .build()
        return PixelApi.client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            // Non-2xx replies throw what weddingError builds from the code and body; a missing
            // body reads as an empty string.
            if (!r.isSuccessful) throw PixelApi.weddingError(r.code, body)
            PixelApi.weddingProjectFromJson(JSONObject(body))
        }
    }
