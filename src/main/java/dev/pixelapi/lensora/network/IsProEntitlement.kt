package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Whether this user currently has a Pro entitlement. Fails closed:
 *  any error reads as not Pro. */
internal suspend fun entitlementRequest(apiKey: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/entitlement")
            .header("Authorization", "Bearer $apiKey")
            .get().build()
        PixelApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx response or a missing "pro" field reads as false. A malformed body throws
            // inside runCatching, which also gives false.
            resp.isSuccessful && JSONObject(text).optBoolean("pro", false)
        }
    }.getOrDefault(false)
}
