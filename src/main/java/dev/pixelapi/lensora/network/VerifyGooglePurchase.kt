/*
 * Posts the product id, purchase token and a fixed package name as JSON to the entitlement
 * verification endpoint, authorised with the API key stored for the context held in PixelApi.
 */
package dev.pixelapi.lensora.network

import android.util.Log

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Sends the Play purchase to the backend for server-side verification.
 * Returns the backend's "ok" flag; any failure is returned as false.
 */
internal suspend fun verifyGooglePurchaseRequest(productId: String, purchaseToken: String): Boolean {
    return runCatching {
        // Because runCatching is inline, these returns exit the whole function, so a missing
        // context or a blank key gives false without sending any request.
        val ctx = PixelApi.ctxRef ?: return false
        val key = UserStore.apiKey(ctx) ?: return false
        if (key.isBlank()) return false
        val body = JSONObject().apply {
            put("product_id", productId)
            put("purchase_token", purchaseToken)
            put("package_name", "dev.pixelapi.lensora")
        }
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/entitlement/google/verify")
            .header("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        PixelApi.client.newCall(req).execute().use { r ->
            val resp = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // Only the first 200 characters of the reply body are logged.
                Log.w("PixelApi", "verifyGooglePurchase rc=${r.code} body=${resp.take(200)}")
                return false
            }
            // A reply with no ok field counts as false.
            JSONObject(resp).optBoolean("ok", false)
        }
    }.getOrElse {
        Log.w("PixelApi", "verifyGooglePurchase error", it)
        false
    }
}
