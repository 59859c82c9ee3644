/*
 * Downloads one invitation batch's ZIP as raw bytes on the IO dispatcher; any non-success status
 * becomes one fixed message.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Download a generated invitation batch as a ZIP. */
internal suspend fun fetchInvitationZipRequest(batchId: String, apiKey: String): ByteArray = withContext(Dispatchers.IO) {
    // Ids need the batch_ prefix and no slash, which keeps them to one path segment; anything else
    // throws IllegalArgumentException.
    require(batchId.startsWith("batch_") && '/' !in batchId) { "Invalid batch." }
    val req = Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/invitation-video/batch/" + batchId + "/zip")
        .header("Authorization", "Bearer " + apiKey).get().build()
    PixelApi.client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IllegalArgumentException("Could not download the invitations. Please try again.")
        resp.body!!.bytes()
    }
}
