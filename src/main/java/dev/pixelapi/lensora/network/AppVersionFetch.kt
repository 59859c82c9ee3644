package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Update check via GET /v1/app/version (no auth). Compares our version code
 *  with the latest and the minimum required version code so the caller can
 *  offer or force an update. */
suspend fun appVersionRequest(): AppUpdateInfo? = withContext(Dispatchers.IO) {
    // Any network or parse failure returns null rather than claiming the app is current.
    try {
        val req = Request.Builder().url("${BuildIns.BASE_URL}/v1/app/version?app=lensora&platform=android").get().build()
        PixelApi.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            // A missing body counts as no update information, same as an HTTP error.
            val body = resp.body?.string() ?: return@withContext null
            val j = JSONObject(body)
            // Missing fields default to 0, which never exceeds a valid code, so no update is
            // reported.
            val latest = j.optInt("latest_version_code", 0)
            val force = j.optInt("force_min_version_code", 0)
            val myCode = BuildIns.APP_VERSION_CODE
            AppUpdateInfo(
                latestCode = latest,
                latestName = j.optString("latest_version_name", ""),
                storeUrl = j.optString("store_url",
                    "https://play.google.com/store/apps/details?id=dev.pixelapi.lensora"),
                notes = j.optString("release_notes", ""),
                // A version code below 1 never reports an update.
                updateAvailable = myCode >= 1 && myCode < latest,
                forceUpgrade = myCode >= 1 && myCode < force,
            )
        }
    } catch (_: Exception) { null }
}
