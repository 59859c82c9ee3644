/*
 * Function object that returns true for any string with at least one character, whitespace
 * included.
 */
package dev.pixelapi.lensora.network

internal object RecipientNotEmpty : (String) -> Boolean {
    override fun invoke(v: String): Boolean = v.isNotEmpty()
}
