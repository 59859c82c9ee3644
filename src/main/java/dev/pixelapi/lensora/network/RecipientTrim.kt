/*
 * Function object that returns the string with its leading and trailing whitespace removed.
 */
package dev.pixelapi.lensora.network

internal object RecipientTrim : (String) -> String {
    override fun invoke(v: String): String = v.trim()
}
