/*
 * Adds the event, stored email and app version fields to the caller's JSON object, modifying it in
 * place, and posts it to /v1/lensora/billing-diag on the IO dispatcher.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Reports a billing event to the server; any failure is ignored. */
suspend fun billingDiagRequest(extra: JSONObject, event: String) = withContext(Dispatchers.IO) {
    try {
        val ctx = PixelApi.ctxRef
        // Without a stored context, both key and email are empty. The request is still sent, just
        // without an Authorization header.
        val apiKey = if (ctx == null) "" else UserStore.apiKey(ctx) ?: ""
        val email = if (ctx == null) "" else UserStore.email(ctx) ?: ""
        extra.put("event", event)
        extra.put("email", email)
        extra.put("app_version", BuildIns.APP_VERSION_NAME)
        extra.put("version_code", BuildIns.APP_VERSION_CODE)
        val b = Request.Builder().url("${BuildIns.BASE_URL}/v1/lensora/billing-diag")
        if (apiKey.isNotBlank()) b.header("Authorization", "Bearer $apiKey")
        val req = b.post(extra.toString().toRequestBody("application/json".toMediaType())).build()
        // The response is only closed and never read.
        PixelApi.client.newCall(req).execute().use { /* fire-and-forget */ }
    } catch (_: Throwable) {}
}
