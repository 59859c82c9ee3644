/*
 * Holds an API key together with the account's email, credit balance, plan and new-account flag.
 */
package dev.pixelapi.lensora.network

data class DeepLinkAuth(
    val apiKey: String,
    val email: String,
    val credits: Double,
    val plan: String,
    val isNew: Boolean,
)
