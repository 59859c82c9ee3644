/*
 * Posts a content report as JSON and turns the server's receipt into a report id string. A 401
 * status becomes SessionExpired; any other failure, or a receipt without status "received" and a
 * report_id, becomes an IOException.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Submits a content report and returns the report id from the server's receipt.
suspend fun PixelApi.reportContentRequest(
    requestId: String,
    toolId: String,
    reason: String,
    details: String,
    generationId: String?,
    contentUrl: String?,
    apiKey: String
): String = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("request_id", requestId)
        .put("tool_id", toolId)
        .put("reason", reason)
        .put("details", details)
        .put("app_version", "${BuildIns.APP_VERSION_NAME} (${BuildIns.APP_VERSION_CODE})")
    // Null or blank ids are left out of the payload entirely rather than sent as empty strings.
    generationId?.takeIf { it.isNotBlank() }?.let { payload.put("generation_id", it) }
    contentUrl?.takeIf { it.isNotBlank() }?.let { payload.put("content_url", it) }

    val request = Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/feedback/content-report")
        .header("Authorization", "Bearer $apiKey")
        .post(payload.toString().toRequestBody("application/json".toMediaType()))
        .build()
    // newBuilder shares the base client's connection pool but adds a 30-second limit on the whole
    // call, covering connecting, sending and reading.
    val response = client.newBuilder()
        .callTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()
        .newCall(request)
        .execute()
    response.use {
        // The 401 check must come before isSuccessful, or an expired session would surface as a
        // generic failure.
        if (it.code == 401) throw PixelApi.SessionExpired()
        if (!it.isSuccessful) throw java.io.IOException("Report submission failed")
        val receipt = JSONObject(it.body?.string() ?: "{}")
        if (receipt.optString("status") != "received" || !receipt.has("report_id")) {
            throw java.io.IOException("No report receipt")
        }
        // getLong throws if report_id is not numeric; for example
        // {"status":"received","report_id":42} returns "42".
        receipt.getLong("report_id").toString()
    }
}
