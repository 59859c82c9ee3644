/*
 * Posts an empty JSON object to approve a VFX job and returns whether the status was 2xx.
 */
package dev.pixelapi.lensora.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal fun PixelApi.vfxApproveRequest(jobId: String, apiKey: String): Boolean {
    val req = Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/vfx/$jobId/approve")
        .header("Authorization", "Bearer $apiKey")
        .post("{}".toRequestBody("application/json".toMediaType()))
        .build()
    // A non-2xx status returns false, but network errors propagate as exceptions.
    client.newCall(req).execute().use { return it.isSuccessful }
}
