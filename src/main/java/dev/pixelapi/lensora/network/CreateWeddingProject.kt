/*
 * Creates a wedding project by POSTing a JSON body on the IO dispatcher, then hands the reply to
 * PixelApi. A non-success status throws whatever PixelApi.weddingError builds from the code and
 * body text; otherwise the parsed body becomes a WeddingProject.
 */
package dev.pixelapi.lensora.network

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun createWeddingProjectRequest(
    name: String,
    preset: String?,
    idempotencyKey: String,
    apiKey: String,
): PixelApi.WeddingProject = withContext(Dispatchers.IO) {
    // With org.json, putting a null preset removes the key, so the field is left out rather than
    // sent as JSON null.
    val body = JSONObject()
        .put("name", name)
        .put("preset", preset)
        .put("idempotency_key", idempotencyKey)
    val request = Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/wedding-projects")
        .header("Authorization", authorizationHeaderValue(apiKey))
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    PixelApi.client.newCall(request).execute().use {
        // The body is read before the status check so the error text can go into the exception.
        val json = it.body?.string().orEmpty()
        if (!it.isSuccessful) throw PixelApi.weddingError(it.code, json)
        PixelApi.weddingProjectFromJson(JSONObject(json))
    }
}
