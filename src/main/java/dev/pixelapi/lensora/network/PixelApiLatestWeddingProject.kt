/*
 * Fetches at most one wedding project from the API on the IO dispatcher and maps the first entry
 * of its "projects" array to a WeddingProject. A non-success status throws the weddingError built
 * from the code and body; a missing, empty or non-object first entry yields null.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// Fetches the most recent wedding project, or null when the account has none.
suspend fun PixelApi.latestWeddingProjectRequest(
    apiKey: String
): PixelApi.WeddingProject? = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/wedding-projects?limit=1")
        .header("Authorization", authorizationHeaderValue(apiKey))
        .get()
        .build()
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // The body is read before the status check so the thrown error can carry the server's
        // message.
        if (!response.isSuccessful) throw weddingError(response.code, body)
        val projects = JSONObject(body).optJSONArray("projects")
        projects?.optJSONObject(0)?.let { weddingProjectFromJson(it) }
    }
}
