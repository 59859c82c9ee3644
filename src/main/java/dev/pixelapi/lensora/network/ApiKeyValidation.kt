package dev.pixelapi.lensora.network

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** Pasted keys often carry zero-width and invisible Unicode separators from password managers or rich-text copies. */
private fun isPasteJunk(c: Char): Boolean =
    c.isWhitespace() || Character.isSpaceChar(c) ||
        c == '\ufeff' || c == '\u200b' || c == '\u200c' || c == '\u200d' || c == '\u2060'

/**
 * Normalize one pasted key line before storing or sending.
 *
 * Strips invisible Unicode whitespace, a leading `Authorization:` header name
 * (users paste the full line), and a leading `Bearer` token scheme (some paste
 * `Bearer <key>`) so we never send `Bearer Bearer <key>`.
 */
fun normalizeApiKey(raw: String): String {
    var s = buildString {
        for (c in raw) {
            if (!isPasteJunk(c)) append(c)
        }
    }
    // Junk is already stripped, so "Authorization: Bearer x" has no space left and becomes
    // "authorization:bearerx" here.
    if (s.startsWith("authorization:", ignoreCase = true)) {
        s = s.substring("authorization:".length)
    }
    // The length check keeps a key that is exactly "bearer"; a key that merely starts with
    // "bearer" loses that prefix.
    if (s.startsWith("bearer", ignoreCase = true) && s.length > "bearer".length) {
        s = s.substring("bearer".length)
    }
    return s
}

/** `Authorization` header value — canonical `Bearer ` + normalized secret. */
fun authorizationHeaderValue(apiKey: String): String =
    "Bearer " + normalizeApiKey(apiKey)

/**
 * Pull `api_key` from an encoded [android.net.Uri.getEncodedQuery]. Split on
 * the encoded form and escape a literal `+` before decoding, so it is kept
 * instead of turning into a space.
 */
@Throws(UnsupportedEncodingException::class)
fun extractDeepLinkApiKey(encodedQuery: String?): String? {
    // Only the first api_key pair counts; a bare "api_key" with no '=' yields an empty string, not
    // null.
    val value = encodedQuery?.splitToSequence('&')?.firstNotNullOfOrNull { pair ->
        val eq = pair.indexOf('=')
        val name = if (eq < 0) pair else pair.substring(0, eq)
        if (name == "api_key") {
            if (eq < 0) "" else pair.substring(eq + 1)
        } else null
    } ?: return null
    // "a+b" becomes "a%2Bb" and decodes back to "a+b"; a malformed %-escape throws
    // IllegalArgumentException.
    return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name())
}

/**
 * Interpret the key-check status code.
 *
 * Only 401 means "this key is wrong". Anything else - 403, 5xx, or no
 * response at all - says nothing about the key itself and must not be
 * presented as a rejection.
 */
fun classifyApiKeyValidation(statusCode: Int?): ApiKeyValidationResult = when {
    // A null code matches neither branch and lands in Unavailable.
    statusCode == 401 -> ApiKeyValidationResult.Rejected
    statusCode in 200..299 -> ApiKeyValidationResult.Accepted
    else -> ApiKeyValidationResult.Unavailable // 403 / 5xx / no response
}
