/*
 * Posts a caller-built JSON body to a named action path under one wedding project, then parses the
 * updated project from the reply, throwing on any non-2xx status.
 */
package dev.pixelapi.lensora.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun weddingProjectActionRequest(projectId: String, action: String, apiKey: String, jsonBody: String): PixelApi.WeddingProject {
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/wedding-projects/$projectId/$action")
            .header("Authorization", authorizationHeaderValue(apiKey))
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .build()
        return PixelApi.client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw PixelApi.weddingError(r.code, body)
            PixelApi.weddingProjectFromJson(JSONObject(body))
        }
    }
