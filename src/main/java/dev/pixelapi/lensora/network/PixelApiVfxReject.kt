/*
 * Asks the server to reject one VFX job by posting an empty JSON object with a bearer key.
 */
package dev.pixelapi.lensora.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun vfxRejectRequest(jobId: String, apiKey: String): Boolean {
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/vfx/$jobId/reject")
            .header("Authorization", "Bearer $apiKey")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        // Any 2xx status gives true, and any other status gives false; execute blocks and throws
        // on network failure.
        return PixelApi.client.newCall(req).execute().use { it.isSuccessful }
    }
