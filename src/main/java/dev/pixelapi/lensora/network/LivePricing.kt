package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Live per-tool pricing. Fetches the pricing table once and caches its "tools" object.
 * Best-effort: any failure returns the caller's fallback.
 */
object LivePricing {
  private val client = OkHttpClient.Builder()
    .connectTimeout(6, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()

  @Volatile private var tools: JSONObject? = null

  /** Live platform `credits` for a tool slug, or [fallback] when unknown / the fetch fails. */
  suspend fun credits(slug: String, fallback: Double): Double = withContext(Dispatchers.IO) {
    try {
      // Two calls can both see null and fetch at once; the last write wins, which is harmless
      // because both store the same kind of table.
      if (tools == null) {
        val req = Request.Builder().url("${BuildIns.BASE_URL}/v1/pricing/live").get().build()
        client.newCall(req).execute().use { resp ->
          if (!resp.isSuccessful) return@withContext fallback
          // Only a successful fetch fills the cache; a missing "tools" object leaves it null, so
          // the next call fetches again.
          tools = JSONObject(resp.body?.string() ?: return@withContext fallback)
            .optJSONObject("tools")
        }
      }
      // An unknown slug, or a tool without "credits", returns the fallback without another fetch.
      tools?.optJSONObject(slug)?.optDouble("credits", fallback) ?: fallback
    } catch (_: Exception) {
      fallback
    }
  }
}
