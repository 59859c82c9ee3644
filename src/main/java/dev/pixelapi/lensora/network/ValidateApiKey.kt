/*
 * Checks an API key by calling the account balance endpoint and classifying the HTTP status, and
 * any failure other than cancellation yields Unavailable.
 */
package dev.pixelapi.lensora.network

import java.util.concurrent.CancellationException

import okhttp3.Request

internal fun validateApiKeyRequest(apiKey: String): ApiKeyValidationResult {
    return try {
        PixelApi.client.newCall(
            Request.Builder()
                .url("${BuildIns.BASE_URL}/v1/account/balance")
                .header("Authorization", authorizationHeaderValue(apiKey))
                .get()
                .build(),
        ).execute().use { response -> classifyApiKeyValidation(response.code) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that the caller's cancellation still takes effect.
        throw e
    } catch (e: Throwable) {
        ApiKeyValidationResult.Unavailable
    }
}
