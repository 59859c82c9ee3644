/*
 * Models each sign-in outcome as a sealed subtype; only Ok carries account data and only Failed
 * carries a message.
 */
package dev.pixelapi.lensora.network

sealed class SignInResult {
    data class Ok(
        val apiKey: String,
        val email: String,
        val credits: Double,
        val plan: String,
        val isNew: Boolean,
    ) : SignInResult()

    object NoGoogleAccount : SignInResult()

    object Cancelled : SignInResult()

    object PendingDeepLink : SignInResult()

    data class Failed(val message: String) : SignInResult()
}
